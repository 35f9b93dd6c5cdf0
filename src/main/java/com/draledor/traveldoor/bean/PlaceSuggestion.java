package com.draledor.traveldoor.bean;

/**
 * A place offered while a hotel location is typed.
 */
public class PlaceSuggestion {

	private String id;
	private String displayName;
	private String geoType;
	private boolean isBookable;
	private int parentPlaceId;

	public PlaceSuggestion(String id, String displayName, String geoType, boolean isBookable, int parentPlaceId) {
		this.id = id;
		this.displayName = displayName;
		this.geoType = geoType;
		this.isBookable = isBookable;
		this.parentPlaceId = parentPlaceId;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getGeoType() {
		return geoType;
	}

	public int getParentPlaceId() {
		return parentPlaceId;
	}

}
