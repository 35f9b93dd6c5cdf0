package com.draledor.traveldoor.bean;

public class Area {

	private int id;
	private String areaName;
	private String coordinate;
	private String applicationId;
	private String insertedDate;
	private String updatedDate;

	public Area(int id, String areaName, String coordinate, String applicationId, String insertedDate, String updatedDate) {
		this.id = id;
		this.areaName = areaName;
		this.coordinate = coordinate;
		this.applicationId = applicationId;
		this.insertedDate = insertedDate;
		this.updatedDate = updatedDate;
	}

	public int getId() {
		return id;
	}

	public String getAreaName() {
		return areaName;
	}

	public String getCoordinate() {
		return coordinate;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getInsertedDate() {
		return insertedDate;
	}

	public String getUpdatedDate() {
		return updatedDate;
	}

}
