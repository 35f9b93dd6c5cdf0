/*
 * Holds one banner record, set once through the constructor with no setters; only id, title and
 * image can be read back, while code and url are stored but have no getter.
 */
package com.draledor.traveldoor.bean;

public class Banner {
	private int id;
	private String code;
	private String title;
	private String image;
	private String url;

	public Banner(int id, String code, String title, String image, String url) {
		this.id = id;
		this.code = code;
		this.title = title;
		this.image = image;
		this.url = url;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getImage() {
		return image;
	}
}
