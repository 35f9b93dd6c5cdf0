package com.draledor.traveldoor.bean;

/**
 * A car hire website of a car hire search (the websites list of the travel-price API).
 */
public class Agent2 {

	private String id;
	private String name;
	private String imageUrl;

	public Agent2(String id, String name, String imageUrl) {
		this.id = id;
		this.name = name;
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

}
