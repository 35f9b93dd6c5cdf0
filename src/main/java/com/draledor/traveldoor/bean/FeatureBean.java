package com.draledor.traveldoor.bean;

public class FeatureBean {

	private int featureId;
	private int applicationId;
	private String date;
	private String title;
	private String description;
	private String image;
	private String insertedDate;
	private String updatedDate;

	public FeatureBean(int featureId, int applicationId, String date, String title, String description, String image, String insertedDate, String updatedDate) {
		this.featureId = featureId;
		this.applicationId = applicationId;
		this.date = date;
		this.title = title;
		this.description = description;
		this.image = image;
		this.insertedDate = insertedDate;
		this.updatedDate = updatedDate;
	}

	public int getFeatureId() {
		return featureId;
	}

	public int getApplicationId() {
		return applicationId;
	}

	public String getDate() {
		return date;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getImage() {
		return image;
	}

	public String getInsertedDate() {
		return insertedDate;
	}

	public String getUpdatedDate() {
		return updatedDate;
	}

}
