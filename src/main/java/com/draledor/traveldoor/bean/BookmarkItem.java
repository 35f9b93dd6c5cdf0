package com.draledor.traveldoor.bean;

/**
 * A row of the bookmark and search lists: a store with its distance, rating and coupon.
 */
public class BookmarkItem {

	private int storeId;
	private String storeName;
	private String geoPoint;
	private String distance;
	private String area;
	private Float rating;
	private String imagePath;
	private int categoryId;
	private String categoryName;
	private boolean activeCoupon;
	private int couponId;
	private String couponImage;
	private String couponExpiry;
	private String couponInfo;
	private String couponInfoToShow;
	private boolean newCoupon;
	private boolean newStore;
	private String rank;

	public BookmarkItem(int storeId, String storeName, String geoPoint, String distance, String area, Float rating, String imagePath, int categoryId, String categoryName, boolean activeCoupon, int couponId, String couponImage, String couponExpiry, String couponInfo, String couponInfoToShow, boolean newCoupon, boolean newStore, String rank) {
		this.storeId = storeId;
		this.storeName = storeName;
		this.geoPoint = geoPoint;
		this.distance = distance;
		this.area = area;
		this.rating = rating;
		this.imagePath = imagePath;
		this.categoryId = categoryId;
		this.categoryName = categoryName;
		this.activeCoupon = activeCoupon;
		this.couponId = couponId;
		this.couponImage = couponImage;
		this.couponExpiry = couponExpiry;
		this.couponInfo = couponInfo;
		this.couponInfoToShow = couponInfoToShow;
		this.newCoupon = newCoupon;
		this.newStore = newStore;
		this.rank = rank;
	}

	public int getStoreId() {
		return storeId;
	}

	public String getStoreName() {
		return storeName;
	}

	public String getGeoPoint() {
		return geoPoint;
	}

	public String getDistance() {
		return distance;
	}

	public String getArea() {
		return area;
	}

	public Float getRating() {
		return rating;
	}

	public String getImagePath() {
		return imagePath;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public boolean hasActiveCoupon() {
		return activeCoupon;
	}

	public int getCouponId() {
		return couponId;
	}

	public String getCouponImage() {
		return couponImage;
	}

	public String getCouponExpiry() {
		return couponExpiry;
	}

	public String getCouponInfo() {
		return couponInfo;
	}

	public String getCouponInfoToShow() {
		return couponInfoToShow;
	}

	public boolean isNewCoupon() {
		return newCoupon;
	}

	public boolean isNewStore() {
		return newStore;
	}

	public String getRank() {
		return rank;
	}

	public void setRating(Float rating) {
		this.rating = rating;
	}

}
