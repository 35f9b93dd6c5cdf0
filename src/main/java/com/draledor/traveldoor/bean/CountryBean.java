package com.draledor.traveldoor.bean;

public class CountryBean {

	private int id;
	private String code;
	private String name;
	private String description;
	private String parentId;
	private String applicationId;
	private String insertedDate;
	private String updatedDate;

	public CountryBean(int id, String code, String name, String description, String parentId, String applicationId, String insertedDate, String updatedDate) {
		this.id = id;
		this.code = code;
		this.name = name;
		this.description = description;
		this.parentId = parentId;
		this.applicationId = applicationId;
		this.insertedDate = insertedDate;
		this.updatedDate = updatedDate;
	}

	public int getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getParentId() {
		return parentId;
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
