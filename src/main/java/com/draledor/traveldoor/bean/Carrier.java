package com.draledor.traveldoor.bean;

/**
 * An airline of a flight search (the Carriers list of the travel-price API).
 */
public class Carrier {

	private int id;
	private String code;
	private String name;
	private String imageUrl;

	public Carrier(int id, String code, String name, String imageUrl) {
		this.id = id;
		this.code = code;
		this.name = name;
		this.imageUrl = imageUrl;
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

	public String getImageUrl() {
		return imageUrl;
	}

}
