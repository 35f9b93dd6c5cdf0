package com.draledor.traveldoor.bean;

public class Store2 {

	private int id;
	private String password;
	private String funderName;
	private String funderEmail;
	private String telNumber;
	private String storeName;
	private String storeComment;
	private int categoryId;
	private String coordinate;
	private int areaId;
	private String city;
	private String wideImage;
	private String smallImage1;
	private String smallImage2;
	private String smallImage3;
	private String smallImage4;
	private String storeSummary;
	private String storeDetail;
	private String storeRank;
	private String storeFlashNews;
	private String facebookUrl;
	private String websiteUrl;
	private String facebookShareFlg;
	private String couponFlg;
	private String couponImageUrl;
	private String couponInformation;
	private String couponInfoToShow;
	private String pincodeUseNumber;
	private String pincode;
	private String userMessage;
	private String userImage;
	private String userWideImage;
	private String userDescription;
	private int applicationId;
	private String insertedDate;
	private String updatedDate;
	private String lastUpdatedDate;
	private String showTop;
	private String mustPlace;
	private int wifiFlg;
	private String expireDate;
	private int featureId;
	private String featureTitle;
	private int featureType;
	private int dispPriority;
	private int storeHiddenFlg;
	private int priority;
	private int geoRadius;
	private String geoTitle;
	private String geoMessage;
	private int geoType;
	private int isNearby;
	private String nearbyMessage;

	public Store2(int id, String password, String funderName, String funderEmail, String telNumber, String storeName, String storeComment, int categoryId, String coordinate, int areaId, String city, String wideImage, String smallImage1, String smallImage2, String smallImage3, String smallImage4, String storeSummary, String storeDetail, String storeRank, String storeFlashNews, String facebookUrl, String websiteUrl, String facebookShareFlg, String couponFlg, String couponImageUrl, String couponInformation, String couponInfoToShow, String pincodeUseNumber, String pincode, String userMessage, String userImage, String userWideImage, String userDescription, int applicationId, String insertedDate, String updatedDate, String lastUpdatedDate, String showTop, String mustPlace, int wifiFlg, String expireDate, int featureId, String featureTitle, int featureType, int dispPriority, int storeHiddenFlg, int priority, int geoRadius, String geoTitle, String geoMessage, int geoType, int isNearby, String nearbyMessage) {
		this.id = id;
		this.password = password;
		this.funderName = funderName;
		this.funderEmail = funderEmail;
		this.telNumber = telNumber;
		this.storeName = storeName;
		this.storeComment = storeComment;
		this.categoryId = categoryId;
		this.coordinate = coordinate;
		this.areaId = areaId;
		this.city = city;
		this.wideImage = wideImage;
		this.smallImage1 = smallImage1;
		this.smallImage2 = smallImage2;
		this.smallImage3 = smallImage3;
		this.smallImage4 = smallImage4;
		this.storeSummary = storeSummary;
		this.storeDetail = storeDetail;
		this.storeRank = storeRank;
		this.storeFlashNews = storeFlashNews;
		this.facebookUrl = facebookUrl;
		this.websiteUrl = websiteUrl;
		this.facebookShareFlg = facebookShareFlg;
		this.couponFlg = couponFlg;
		this.couponImageUrl = couponImageUrl;
		this.couponInformation = couponInformation;
		this.couponInfoToShow = couponInfoToShow;
		this.pincodeUseNumber = pincodeUseNumber;
		this.pincode = pincode;
		this.userMessage = userMessage;
		this.userImage = userImage;
		this.userWideImage = userWideImage;
		this.userDescription = userDescription;
		this.applicationId = applicationId;
		this.insertedDate = insertedDate;
		this.updatedDate = updatedDate;
		this.lastUpdatedDate = lastUpdatedDate;
		this.showTop = showTop;
		this.mustPlace = mustPlace;
		this.wifiFlg = wifiFlg;
		this.expireDate = expireDate;
		this.featureId = featureId;
		this.featureTitle = featureTitle;
		this.featureType = featureType;
		this.dispPriority = dispPriority;
		this.storeHiddenFlg = storeHiddenFlg;
		this.priority = priority;
		this.geoRadius = geoRadius;
		this.geoTitle = geoTitle;
		this.geoMessage = geoMessage;
		this.geoType = geoType;
		this.isNearby = isNearby;
		this.nearbyMessage = nearbyMessage;
	}

	public int getId() {
		return id;
	}

	public String getPassword() {
		return password;
	}

	public String getFunderName() {
		return funderName;
	}

	public String getFunderEmail() {
		return funderEmail;
	}

	public String getTelNumber() {
		return telNumber;
	}

	public String getStoreName() {
		return storeName;
	}

	public String getStoreComment() {
		return storeComment;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public String getCoordinate() {
		return coordinate;
	}

	public int getAreaId() {
		return areaId;
	}

	public String getCity() {
		return city;
	}

	public String getWideImage() {
		return wideImage;
	}

	public String getSmallImage1() {
		return smallImage1;
	}

	public String getSmallImage2() {
		return smallImage2;
	}

	public String getSmallImage3() {
		return smallImage3;
	}

	public String getSmallImage4() {
		return smallImage4;
	}

	public String getStoreSummary() {
		return storeSummary;
	}

	public String getStoreDetail() {
		return storeDetail;
	}

	public String getStoreRank() {
		return storeRank;
	}

	public String getStoreFlashNews() {
		return storeFlashNews;
	}

	public String getFacebookUrl() {
		return facebookUrl;
	}

	public String getWebsiteUrl() {
		return websiteUrl;
	}

	public String getFacebookShareFlag() {
		return facebookShareFlg;
	}

	public String getCouponFlag() {
		return couponFlg;
	}

	public String getCouponImageUrl() {
		return couponImageUrl;
	}

	public String getCouponInformation() {
		return couponInformation;
	}

	public String getCouponInfoToShow() {
		return couponInfoToShow;
	}

	public String getPincodeUseNumber() {
		return pincodeUseNumber;
	}

	public String getPincode() {
		return pincode;
	}

	public String getUserMessage() {
		return userMessage;
	}

	public String getUserImage() {
		return userImage;
	}

	public String getUserWideImage() {
		return userWideImage;
	}

	public String getUserDescription() {
		return userDescription;
	}

	public int getApplicationId() {
		return applicationId;
	}

	public String getInsertedDate() {
		return insertedDate;
	}

	public String getUpdatedDate() {
		return updatedDate;
	}

	public String getLastUpdatedDate() {
		return lastUpdatedDate;
	}

	public String getShowTop() {
		return showTop;
	}

	public String getMustPlace() {
		return mustPlace;
	}

	public int getWifiFlag() {
		return wifiFlg;
	}

	public String getExpireDate() {
		return expireDate;
	}

	public int getFeatureId() {
		return featureId;
	}

	public String getFeatureTitle() {
		return featureTitle;
	}

	public int getFeatureType() {
		return featureType;
	}

	public int getDispPriority() {
		return dispPriority;
	}

	public int getStoreHiddenFlag() {
		return storeHiddenFlg;
	}

	public int getPriority() {
		return priority;
	}

	public int getGeoRadius() {
		return geoRadius;
	}

	public String getGeoTitle() {
		return geoTitle;
	}

	public String getGeoMessage() {
		return geoMessage;
	}

	public int getGeoType() {
		return geoType;
	}

	public int getIsNearby() {
		return isNearby;
	}

	public String getNearbyMessage() {
		return nearbyMessage;
	}

}
