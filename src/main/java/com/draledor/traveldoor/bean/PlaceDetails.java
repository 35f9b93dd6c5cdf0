package com.draledor.traveldoor.bean;

/**
 * The city, region and country of a chosen hotel location.
 */
public class PlaceDetails {

	private int placeId;
	private String countryName;
	private String cityName;
	private String regionName;

	public PlaceDetails(int placeId, String countryName, String cityName, String regionName) {
		this.placeId = placeId;
		this.countryName = countryName;
		this.cityName = cityName;
		this.regionName = regionName;
	}

	public String getCityName() {
		return cityName;
	}

	public String getRegionName() {
		return regionName;
	}

	public String getCountryName() {
		return countryName;
	}

}
