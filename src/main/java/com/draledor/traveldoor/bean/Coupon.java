package com.draledor.traveldoor.bean;

/**
 * A coupon the user has got (a Got_Coupon row); draft "0" marks one still to be sent to the server.
 */
public class Coupon {

	private int id;
	private String storeId;
	private String userId;
	private String draft;
	private String storeName;
	private int applicationId;

	public Coupon(int id, String storeId, String userId, String draft, String storeName, int applicationId) {
		this.id = id;
		this.storeId = storeId;
		this.userId = userId;
		this.draft = draft;
		this.storeName = storeName;
		this.applicationId = applicationId;
	}

	public int getId() {
		return id;
	}

	public String getStoreId() {
		return storeId;
	}

	public String getUserId() {
		return userId;
	}

	public String getDraft() {
		return draft;
	}

	public String getStoreName() {
		return storeName;
	}

	public int getApplicationId() {
		return applicationId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setDraft(String draft) {
		this.draft = draft;
	}

}
