/*
 * Parcelable wrapper of a single address string so that it can travel as an Intent extra.
 * writeToParcel and the private Parcel constructor must write and read the same fields in the same
 * order.
 */
package com.zentezo.helppoor.uploadlocation.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The address of a location fix, sent by LocationUtils as the "address" extra of its broadcast.
 */
public class Location implements Parcelable {

	private final String address;

	public Location(String address) {
		this.address = address;
	}

	private Location(Parcel in) {
		// Reads back what writeToParcel wrote; readString restores null as null.
		address = in.readString();
	}

	/**
	 * @return the address text, or null when none is known
	 */
	public String getAddress() {
		return address;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(address);
	}

	public static final Creator<Location> CREATOR = new Creator<Location>() {
		@Override
		public Location createFromParcel(Parcel in) {
			return new Location(in);
		}

		@Override
		public Location[] newArray(int size) {
			return new Location[size];
		}
	};
}
