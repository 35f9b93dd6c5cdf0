package com.draledor.traveldoor.bean;

import java.io.Serializable;

/**
 * A website offering a hotel's rooms; passed in a HashMap extra, so Serializable.
 */
public class HotelAgent implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String imageUrl;
	private boolean inProgress;

	public HotelAgent(int id, String name, String imageUrl, boolean inProgress) {
		this.id = id;
		this.name = name;
		this.imageUrl = imageUrl;
		this.inProgress = inProgress;
	}

	public String getImageUrl() {
		return imageUrl;
	}

}
