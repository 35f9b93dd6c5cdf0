package com.draledor.traveldoor.bean;

public class CouponBean {

	private int id;
	private String storeId;
	private String pinCode;
	private String expireDate;
	private String applicationId;
	private String insertedDate;
	private String lastUpdatedDate;
	private String couponImage;
	private String couponInfo;
	private int couponPoint;
	private String couponInfoToShow;

	public CouponBean(int id, String storeId, String pinCode, String expireDate, String applicationId, String insertedDate, String lastUpdatedDate, String couponImage, String couponInfo, int couponPoint, String couponInfoToShow) {
		this.id = id;
		this.storeId = storeId;
		this.pinCode = pinCode;
		this.expireDate = expireDate;
		this.applicationId = applicationId;
		this.insertedDate = insertedDate;
		this.lastUpdatedDate = lastUpdatedDate;
		this.couponImage = couponImage;
		this.couponInfo = couponInfo;
		this.couponPoint = couponPoint;
		this.couponInfoToShow = couponInfoToShow;
	}

	public int getId() {
		return id;
	}

	public String getStoreId() {
		return storeId;
	}

	public String getPinCode() {
		return pinCode;
	}

	public String getExpireDate() {
		return expireDate;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getInsertedDate() {
		return insertedDate;
	}

	public String getLastUpdatedDate() {
		return lastUpdatedDate;
	}

	public String getCouponImage() {
		return couponImage;
	}

	public String getCouponInfo() {
		return couponInfo;
	}

	public int getCouponPoint() {
		return couponPoint;
	}

	public String getCouponInfoToShow() {
		return couponInfoToShow;
	}

}
