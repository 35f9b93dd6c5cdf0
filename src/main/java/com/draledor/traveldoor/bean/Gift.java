package com.draledor.traveldoor.bean;

public class Gift {

	public int id;
	public String cityCode;
	public String storeId;
	public String title;
	public String description;
	public String imageName;
	public int point;
	public String insertedDate;
	public String updatedDate;
	public String languageCode;
	public String imagePath;

	public Gift(int id, String cityCode, String storeId, String title, String description, String imageName, int point, String insertedDate, String updatedDate, String languageCode) {
		this.id = id;
		this.cityCode = cityCode;
		this.storeId = storeId;
		this.title = title;
		this.description = description;
		this.imageName = imageName;
		this.point = point;
		this.insertedDate = insertedDate;
		this.updatedDate = updatedDate;
		this.languageCode = languageCode;
	}

	/** As sent by the server, with the path of its image there. */
	public Gift(int id, String cityCode, String storeId, String title, String description, String imageName, int point, String insertedDate, String updatedDate, String languageCode, String imagePath) {
		this(id, cityCode, storeId, title, description, imageName, point, insertedDate, updatedDate, languageCode);
		this.imagePath = imagePath;
	}

}
