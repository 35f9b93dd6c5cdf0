package com.draledor.traveldoor.bean;

public class CategoryBean {

	public int id;
	public String name;
	public String wideImage;
	public String iconName;
	public String parent;
	public String applicationId;
	public String insertedDate;
	public String updatedDate;
	public int sortPriority;

	public CategoryBean(int id, String name, String wideImage, String icon, String parent, String applicationId, String insertedDate, String updatedDate, int sortPriority) {
		this.id = id;
		this.name = name;
		this.wideImage = wideImage;
		this.iconName = icon;
		this.parent = parent;
		this.applicationId = applicationId;
		this.insertedDate = insertedDate;
		this.updatedDate = updatedDate;
		this.sortPriority = sortPriority;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getWideImage() {
		return wideImage;
	}

	public String getIcon() {
		return iconName;
	}

	public String getParentId() {
		return parent;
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

	public int getSortPriority() {
		return sortPriority;
	}

}
