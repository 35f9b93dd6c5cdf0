package com.draledor.traveldoor.bean;

/**
 * An airport, city or country of a flight search (the Places list of the travel-price API).
 */
public class Place {

	private int id;
	private int parentId;
	private String code;
	private String type;
	private String name;

	public Place(int id, int parentId, String code, String type, String name) {
		this.id = id;
		this.parentId = parentId;
		this.code = code;
		this.type = type;
		this.name = name;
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

}
