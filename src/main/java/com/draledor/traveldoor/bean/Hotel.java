package com.draledor.traveldoor.bean;

/**
 * Only longitude and amenitiesJson have setters; latitude and longitude may be null, and imagesJson is
 * package-visible.
 */
public class Hotel {
	private int id;
	private String name;
	private int popularity;
	private int starRating;
	private Double latitude;
	private Double longitude;
	String imagesJson;
	private int hotelId;
	private String amenitiesJson;
	public Hotel(int id, String name, int popularity, int starRating, Double latitude, Double longitude, String imagesJson,
			int hotelId, String amenitiesJson) {
		this.id = id;
		this.name = name;
		this.popularity = popularity;
		this.starRating = starRating;
		this.latitude = latitude;
		// The constructor sets longitude and amenitiesJson through their setters.
		this.setLongitude(longitude);
		this.imagesJson = imagesJson;
		this.hotelId = hotelId;
		this.setAmenitiesJson(amenitiesJson);
	}
	public int getId() {
		return id;
	}
	public void setLongitude(Double longitude2) {
		this.longitude = longitude2;
	}
	public void setAmenitiesJson(String details) {
		this.amenitiesJson = details;
	}
	public String getName() {
		return name;
	}
	public int getPopularity() {
		return popularity;
	}
	public int getStarRating() {
		return starRating;
	}
	
	public Double getLatitude() {
		return latitude;
	}
	public Double getLongitude() {
		return longitude;
	}
	public String getImagesJson() {
		return imagesJson;
	}
	public String getAmenitiesJson() {
		return amenitiesJson;
	}

}
