package com.draledor.traveldoor.bean;

/**
 * A hotel facility; parent is the id of its group.
 */
public class Amenity {

	private int id;
	private String name;
	private String key;
	private int parent;

	public Amenity(int id, String name, String key, int parent) {
		this.id = id;
		this.name = name;
		this.key = key;
		this.parent = parent;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getKey() {
		return key;
	}

	public int getParent() {
		return parent;
	}

}
