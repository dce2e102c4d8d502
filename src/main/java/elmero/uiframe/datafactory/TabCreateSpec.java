/*
 * Describes one tab by a literal name or a name resource, an icon resource and the intent to
 * launch, and makes it Parcelable. The intent is marshalled into its own byte array and written
 * with a length prefix. For that reason createFromParcel must read the fields in exactly the order
 * that writeToParcel writes them.
 */
package elmero.uiframe.datafactory;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class TabCreateSpec implements Parcelable{
	/**
	 * Name given by resource; mTabName is set to an empty string rather than null.
	 */
	public TabCreateSpec(int tabnameres, int tabiconres, Intent intent) {
		mTabName = "";
		mTabNameRes = tabnameres;
		mTabIconRes = tabiconres;
		mIntent = intent;
	}
	
	/**
	 * Literal name; mTabNameRes is -1 to mark that no resource is used.
	 */
	public TabCreateSpec(String tabname, int tabiconres, Intent intent) {
		mTabName = tabname;
		mTabNameRes = -1;
		mTabIconRes = tabiconres;
		mIntent = intent;
	}
	
	private TabCreateSpec(){
		
	}
	
	public String mTabName;
	public int mTabNameRes;
	public int mTabIconRes;
	public Intent mIntent;

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The name's hash wins whenever mTabName is non-null, so the positive resource id is used only
	 * when the name is null.
	 */
	public int hashCode (){
		if (mTabName != null){
			return mTabName.hashCode();
		}
		else if (mTabNameRes > 0){
			return mTabNameRes;
		}
		else{
			return super.hashCode();
		}
	}
	
	@Override
	public void writeToParcel(Parcel outBundle, int flag) {
		// A null name is written as "", so it reads back as an empty string.
		outBundle.writeString(mTabName != null ? mTabName : "");
		outBundle.writeInt(mTabNameRes);
		outBundle.writeInt(mTabIconRes);
		
		// The intent is written into a temporary parcel, and its bytes are copied out with their
		// length before that parcel is recycled.
		Parcel parcel = Parcel.obtain();
		mIntent.writeToParcel(parcel, flag);
		parcel.setDataPosition(0);
		byte[] bytes = parcel.marshall();
		int bytelen = bytes.length;
		outBundle.writeInt(bytelen);
		outBundle.writeByteArray(bytes);
		parcel.recycle();
	}
	
	public static final Parcelable.Creator<TabCreateSpec> CREATOR = new Parcelable.Creator<TabCreateSpec>(){
		@Override
		public TabCreateSpec createFromParcel(Parcel source) {
			TabCreateSpec tabSpec = new TabCreateSpec();
			tabSpec.mTabName = source.readString();
			tabSpec.mTabNameRes = source.readInt();
			tabSpec.mTabIconRes = source.readInt();
			
			// The length read here sizes the array that readByteArray then fills.
			int length = source.readInt();
			byte[] intentbytes = new byte[length];
			source.readByteArray(intentbytes);
			
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(intentbytes, 0, length);
			parcel.setDataPosition(0);
			tabSpec.mIntent = Intent.CREATOR.createFromParcel(parcel);
			Bundle bundle = tabSpec.mIntent.getExtras();
			if (bundle != null){
				Log.i("TAG", "bundlesize="+bundle.size());
			}
			parcel.recycle();
			
			return tabSpec;
		}

		@Override
		public TabCreateSpec[] newArray(int size) {
			return new TabCreateSpec[size];
		}
	};
}
