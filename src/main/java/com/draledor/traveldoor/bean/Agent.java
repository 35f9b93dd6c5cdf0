package com.draledor.traveldoor.bean;

/**
 * A booking agent of a flight search (the Agents list of the travel-price API).
 */
public class Agent {

	private int id;
	private String name;
	private String imageUrl;
	private String status;
	private String optimisedForMobile;
	private String type;
	private String bookingNumber;

	public Agent(int id, String name, String imageUrl, String status, String optimisedForMobile, String type, String bookingNumber) {
		this.id = id;
		this.name = name;
		this.imageUrl = imageUrl;
		this.status = status;
		this.optimisedForMobile = optimisedForMobile;
		this.type = type;
		this.bookingNumber = bookingNumber;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getBookingNumber() {
		return bookingNumber;
	}

	public String getOptimisedForMobile() {
		return optimisedForMobile;
	}

}
