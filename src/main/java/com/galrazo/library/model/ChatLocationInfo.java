/*
 * Holds the coordinates and text of a location message in a chat. Every field is set once, in the
 * constructor, and there are no setters. It is Serializable because IMContent passes it through a
 * Parcel with writeSerializable and readSerializable.
 */
package com.galrazo.library.model;

import java.io.Serializable;

/**
 * 聊天中的位置消息内容。
 */
public class ChatLocationInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private double longitude;
	private double latitude;
	private String geolocations;
	private String thumbUrl;
	private String geosymbol;

	public ChatLocationInfo(double longitude, double latitude, String geolocations, String thumbUrl, String geosymbol) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.geolocations = geolocations;
		this.thumbUrl = thumbUrl;
		this.geosymbol = geosymbol;
	}

	public double getLongitude() { return longitude; }
	public double getLatitude() { return latitude; }
	public String getGeolocations() { return geolocations; }
	public String getThumbUrl() { return thumbUrl; }
	public String getGeosymbol() { return geosymbol; }
}
