/*
 * Holds one store record, set once through its eleven-argument constructor and read back through
 * getters, with no setters. parentId is stored but has no getter.
 */
package com.draledor.traveldoor.bean;

public class Store {
	/**
	 * A boxed Boolean, like featured, so it can hold null; callers that unbox it must check for
	 * null first.
	 */
	private Boolean active;
	private int id;
	private int parentId;
	private String name;
	private int price;
	private int stock;
	private Boolean featured;
	private double rating;
	private int count;
	private String address;
	private String phone;

	/**
	 * Arguments are assigned in the order given, so a caller that swaps neighbouring ints such as
	 * price, stock and count gets no compile error.
	 */
	public Store(Boolean active, int id, int parentId, String name, int price, int stock,
			Boolean featured, double rating, int count, String address, String phone) {
		this.active = active;
		this.id = id;
		this.parentId = parentId;
		this.name = name;
		this.price = price;
		this.stock = stock;
		this.featured = featured;
		this.rating = rating;
		this.count = count;
		this.address = address;
		this.phone = phone;
	}

	public Boolean getActive() {
		return active;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getPrice() {
		return price;
	}

	public int getStock() {
		return stock;
	}

	public Boolean getFeatured() {
		return featured;
	}

	public double getRating() {
		return rating;
	}

	public int getCount() {
		return count;
	}

	public String getAddress() {
		return address;
	}

	public String getPhone() {
		return phone;
	}
}
