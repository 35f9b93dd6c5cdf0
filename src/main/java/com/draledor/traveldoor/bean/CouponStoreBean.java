package com.draledor.traveldoor.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A valid coupon with its store's name (a row of LcoStoreDao.queryValidCoupons). Parcelable: the
 * coupon list passes it to the swipe screen in an Intent.
 */
public class CouponStoreBean implements Parcelable {

	private int couponId;
	private int storeId;
	private String storeName;
	private String couponImage;
	private String expireDate;
	private String couponInfo;
	private String couponInfoToShow;
	private String lastUpdatedDate;

	public CouponStoreBean(int couponId, int storeId, String storeName, String couponImage, String expireDate, String couponInfo, String couponInfoToShow, String lastUpdatedDate) {
		this.couponId = couponId;
		this.storeId = storeId;
		this.storeName = storeName;
		this.couponImage = couponImage;
		this.expireDate = expireDate;
		this.couponInfo = couponInfo;
		this.couponInfoToShow = couponInfoToShow;
		this.lastUpdatedDate = lastUpdatedDate;
	}

	public int getStoreId() {
		return storeId;
	}

	public String getStoreName() {
		return storeName;
	}

	public String getCouponImage() {
		return couponImage;
	}

	public String getExpireDate() {
		return expireDate;
	}

	public String getCouponInfo() {
		return couponInfo;
	}

	public String getCouponInfoToShow() {
		return couponInfoToShow;
	}

	private CouponStoreBean(Parcel in) {
		couponId = in.readInt();
		storeId = in.readInt();
		storeName = in.readString();
		couponImage = in.readString();
		expireDate = in.readString();
		couponInfo = in.readString();
		couponInfoToShow = in.readString();
		lastUpdatedDate = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(couponId);
		dest.writeInt(storeId);
		dest.writeString(storeName);
		dest.writeString(couponImage);
		dest.writeString(expireDate);
		dest.writeString(couponInfo);
		dest.writeString(couponInfoToShow);
		dest.writeString(lastUpdatedDate);
	}

	public static final Parcelable.Creator<CouponStoreBean> CREATOR = new Parcelable.Creator<CouponStoreBean>() {
		@Override
		public CouponStoreBean createFromParcel(Parcel in) {
			return new CouponStoreBean(in);
		}

		@Override
		public CouponStoreBean[] newArray(int size) {
			return new CouponStoreBean[size];
		}
	};

}
