package com.draledor.traveldoor.bean;

/**
 * A store in the list of the stores at one map spot, with its average rating.
 */
public class MapItem {

	private int storeId;
	private String storeName;
	private Float rating;
	private int categoryId;
	private int parentCategoryId;

	public MapItem(int storeId, String storeName, Float rating, int categoryId, int parentCategoryId) {
		this.storeId = storeId;
		this.storeName = storeName;
		this.rating = rating;
		this.categoryId = categoryId;
		this.parentCategoryId = parentCategoryId;
	}

	public int getStoreId() {
		return storeId;
	}

	public String getStoreName() {
		return storeName;
	}

	public Float getRating() {
		return rating;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public int getParentCategoryId() {
		return parentCategoryId;
	}

}
