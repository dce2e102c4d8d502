/*
 * Mutable value tying a latitude and longitude pair to an owner id; the coordinates read 0.0 until
 * set, and nothing checks their range.
 */
package com.zentezo.helppoor.uploadlocation.vo;

import java.io.Serializable;

/**
 * A position to upload for a village or a household. Serializable because it is also cached
 * through SPUtils under the owner's id until the upload succeeds.
 */
public class LocationInfo implements Serializable {

	/**
	 * A fixed value keeps cached copies readable for as long as the fields stay compatible with
	 * the data already stored.
	 */
	private static final long serialVersionUID = 1L;

	/** Village (country_id) or household (residence_id) id the position belongs to. */
	private String owenerId;
	private double latitude;
	private double longitude;

	public String getOwenerId() {
		return owenerId;
	}

	public void setOwenerId(String owenerId) {
		this.owenerId = owenerId;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
