package com.draledor.traveldoor.bean;

public class AppInfo {

	private int id;
	private String name;
	private String country;
	private String language;
	private String platform;
	private String registedDate;
	private String dlNumber;
	private String updatedDate;
	private String insertedDate;
	private int downloadFlag;
	private String applicationIcon;
	private int downloading;
	private String cityCode;
	private String iconUrl;
	private int updateNumber;
	private int isLightFlg;

	public AppInfo(int id, String name, String country, String language, String platform, String registedDate, String dlNumber, String updatedDate, String insertedDate, int downloadFlag, String applicationIcon, int downloading, String cityCode, String iconUrl, int updateNumber, int isLightFlg) {
		this.id = id;
		this.name = name;
		this.country = country;
		this.language = language;
		this.platform = platform;
		this.registedDate = registedDate;
		this.dlNumber = dlNumber;
		this.updatedDate = updatedDate;
		this.insertedDate = insertedDate;
		this.downloadFlag = downloadFlag;
		this.applicationIcon = applicationIcon;
		this.downloading = downloading;
		this.cityCode = cityCode;
		this.iconUrl = iconUrl;
		this.updateNumber = updateNumber;
		this.isLightFlg = isLightFlg;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCountry() {
		return country;
	}

	public String getLanguage() {
		return language;
	}

	public String getPlatform() {
		return platform;
	}

	public String getRegistedDate() {
		return registedDate;
	}

	public String getDlNumber() {
		return dlNumber;
	}

	public String getUpdatedDate() {
		return updatedDate;
	}

	public String getInsertedDate() {
		return insertedDate;
	}

	public int getDownloadFlag() {
		return downloadFlag;
	}

	public String getApplicationIcon() {
		return applicationIcon;
	}

	public int getDownloading() {
		return downloading;
	}

	public String getCityCode() {
		return cityCode;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public int getUpdateNumber() {
		return updateNumber;
	}

	public int getIsLightFlg() {
		return isLightFlg;
	}
}
