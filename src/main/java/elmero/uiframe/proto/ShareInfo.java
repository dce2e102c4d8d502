/*
 * Holds what a share action sends: icon URL, message, link and description. It is packed into a
 * Parcel and rebuilt by CREATOR, so it can travel as an intent extra. Both sides write and read
 * the four strings in the same fixed order.
 */
package elmero.uiframe.proto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What to share: passed to the share sheet as the parcelable extra "share.info"
 * (ShareUtil.shareContent → ShareActivity).
 */
public class ShareInfo implements Parcelable {
	/** URL of the icon shown with the shared link. */
	public String iconurl;
	/** The text to share, or the title of a shared link. */
	public String message;
	/** The link to share. */
	public String shareurl;
	/** Description shown with a shared link. */
	public String desc;

	public ShareInfo() {
	}

	/**
	 * 0 means the object holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Write order must match the CREATOR.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(iconurl);
		dest.writeString(message);
		dest.writeString(shareurl);
		dest.writeString(desc);
	}

	/**
	 * Fields are read back in the order writeToParcel wrote them. A null string written there
	 * comes back as null.
	 */
	public static final Parcelable.Creator<ShareInfo> CREATOR = new Parcelable.Creator<ShareInfo>() {
		public ShareInfo createFromParcel(Parcel in) {
			// Starts from an empty instance and fills the four fields in turn.
			ShareInfo info = new ShareInfo();
			info.iconurl = in.readString();
			info.message = in.readString();
			info.shareurl = in.readString();
			info.desc = in.readString();
			return info;
		}

		public ShareInfo[] newArray(int size) {
			return new ShareInfo[size];
		}
	};
}
