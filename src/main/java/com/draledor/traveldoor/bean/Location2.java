package com.draledor.traveldoor.bean;

/**
 * Only altitude and note have setters; latitude and altitude may be null, and code is
 * package-visible.
 */
public class Location2 {
	private int id;
	private String name;
	private int rank;
	private int size;
	private Double latitude;
	private Double altitude;
	String code;
	private int level;
	private String note;
	public Location2(int id, String name, int rank, int size, Double latitude, Double altitude, String code,
			int level, String note) {
		this.id = id;
		this.name = name;
		this.rank = rank;
		this.size = size;
		this.latitude = latitude;
		// The constructor sets altitude and note through their setters.
		this.setAltitude(altitude);
		this.code = code;
		this.level = level;
		this.setNote(note);
	}
	public int getId() {
		return id;
	}
	public void setAltitude(Double altitude2) {
		this.altitude = altitude2;
	}
	public void setNote(String details) {
		this.note = details;
	}
	public String getName() {
		return name;
	}
	public int getRank() {
		return rank;
	}
	public int getSize() {
		return size;
	}
	
	public Double getLatitude() {
		return latitude;
	}
	public Double getAltitude() {
		return altitude;
	}
	public String getCode() {
		return code;
	}
	public String getNote() {
		return note;
	}

}
