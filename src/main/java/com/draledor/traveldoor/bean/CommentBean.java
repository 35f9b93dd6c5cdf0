package com.draledor.traveldoor.bean;

public class CommentBean {

	private int id;
	private int commentId;
	private String comment;
	private int storeId;
	private int lcoStoreId;
	private String accountId;
	private String applicationId;
	private String insertedDate;
	private String updatedDate;
	private int shareFlag;
	private String imageName;
	private int rankTemp;
	private int recommendedTemp;
	private String userName;
	private String userAvatar;

	public CommentBean(int id, int commentId, String comment, int storeId, int lcoStoreId, String accountId, String applicationId, String insertedDate, String updatedDate, int shareFlag, String imageName, int rankTemp, int recommendedTemp, String userName, String userAvatar) {
		this.id = id;
		this.commentId = commentId;
		this.comment = comment;
		this.storeId = storeId;
		this.lcoStoreId = lcoStoreId;
		this.accountId = accountId;
		this.applicationId = applicationId;
		this.insertedDate = insertedDate;
		this.updatedDate = updatedDate;
		this.shareFlag = shareFlag;
		this.imageName = imageName;
		this.rankTemp = rankTemp;
		this.recommendedTemp = recommendedTemp;
		this.userName = userName;
		this.userAvatar = userAvatar;
	}

	public int getCommentId() {
		return commentId;
	}

	public String getComment() {
		return comment;
	}

	public int getStoreId() {
		return storeId;
	}

	public int getLcoStoreId() {
		return lcoStoreId;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public String getInsertedDate() {
		return insertedDate;
	}

	public String getUpdatedDate() {
		return updatedDate;
	}

	public int getShareFlag() {
		return shareFlag;
	}

	public String getImageName() {
		return imageName;
	}

	public int getRankTemp() {
		return rankTemp;
	}

	public int getRecommendedTemp() {
		return recommendedTemp;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserAvatar() {
		return userAvatar;
	}

}
