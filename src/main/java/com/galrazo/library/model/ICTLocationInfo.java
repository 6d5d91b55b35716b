/*
 * Holds the result of one location fix: coordinates, accuracy, the provider and a broken-down
 * address. All fields are set once, in the constructor, and toString prints every one of them for
 * logging.
 */
package com.galrazo.library.model;

/**
 * 一次定位结果。
 */
public class ICTLocationInfo {
	private double longitude;
	private double latitude;
	/**
	 * Accuracy is a float, unlike the coordinates, which are doubles.
	 */
	private float accuracy;
	private String provider;
	private String address;
	private String country;
	private String province;
	private String city;
	private String district;
	private String road;

	/**
	 * The order of the parameters puts longitude before latitude, the same as in ChatLocationInfo.
	 * Two doubles that are swapped still compile, so check the order at each call site.
	 */
	public ICTLocationInfo(double longitude, double latitude, float accuracy, String provider, String address,
			String country, String province, String city, String district, String road) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.accuracy = accuracy;
		this.provider = provider;
		this.address = address;
		this.country = country;
		this.province = province;
		this.city = city;
		this.district = district;
		this.road = road;
	}

	public double getLongitude() { return longitude; }
	public double getLatitude() { return latitude; }
	public float getAccuracy() { return accuracy; }
	public String getProvider() { return provider; }
	public String getAddress() { return address; }
	public String getCountry() { return country; }
	public String getProvince() { return province; }
	public String getCity() { return city; }
	public String getDistrict() { return district; }
	public String getRoad() { return road; }

	@Override
	public String toString() {
		// String concatenation prints a null field as the text "null" and does not throw.
		return "ICTLocationInfo[longitude=" + longitude + ", latitude=" + latitude + ", accuracy=" + accuracy
				+ ", provider=" + provider + ", address=" + address + ", country=" + country + ", province="
				+ province + ", city=" + city + ", district=" + district + ", road=" + road + "]";
	}
}
