package com.draledor.traveldoor.bean;

public class Gift {

	public int _id;
	public String city_code;
	public String store_id;
	public String title;
	public String description;
	public String image_name;
	public int point;
	public String inserted_date;
	public String updated_date;
	public String language_code;

	public Gift(int _id, String city_code, String store_id, String title, String description, String image_name, int point, String inserted_date, String updated_date, String language_code) {
		this._id = _id;
		this.city_code = city_code;
		this.store_id = store_id;
		this.title = title;
		this.description = description;
		this.image_name = image_name;
		this.point = point;
		this.inserted_date = inserted_date;
		this.updated_date = updated_date;
		this.language_code = language_code;
	}

}
