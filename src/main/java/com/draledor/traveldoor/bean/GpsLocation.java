package com.draledor.traveldoor.bean;

public class GpsLocation {

	private double lat;
	private double lon;
	private String logTime;
	private String languageCode;
	private String cityCode;
	private String networkStatus;

	public GpsLocation(double lat, double lon, String logTime, String languageCode, String cityCode, String networkStatus) {
		this.lat = lat;
		this.lon = lon;
		this.logTime = logTime;
		this.languageCode = languageCode;
		this.cityCode = cityCode;
		this.networkStatus = networkStatus;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public String getLogTime() {
		return logTime;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public String getCityCode() {
		return cityCode;
	}

	public String getNetworkStatus() {
		return networkStatus;
	}

}
