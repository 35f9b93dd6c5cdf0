package com.draledor.traveldoor.bean;

import android.os.Parcel;
import android.os.Parcelable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store near the user (map strip, city top, recommendations). source tells where it was listed
 * ("map", "citytop", or "" when not for the nearby log); impressTime and clickTime are logged by
 * PostNearbyAnalytics. Parcelable: the list is passed to the store screen in an Intent.
 */
public class NearbyStoreBean implements Parcelable {

	private int storeId;
	private String storeName;
	private String description;
	private String imageName;
	private String coordinate;
	private String distance;
	private float rating;
	private String source;
	private String impressTime;
	private String clickTime;

	public NearbyStoreBean(int storeId, String storeName, String description, String imageName, String coordinate, String distance, float rating, String source, String impressTime) {
		this.storeId = storeId;
		this.storeName = storeName;
		this.description = description;
		this.imageName = imageName;
		this.coordinate = coordinate;
		this.distance = distance;
		this.rating = rating;
		this.source = source;
		this.impressTime = impressTime;
		this.clickTime = "";
	}

	public int getStoreId() {
		return storeId;
	}

	public String getStoreName() {
		return storeName;
	}

	public String getDescription() {
		return description;
	}

	public String getImageName() {
		return imageName;
	}

	public String getCoordinate() {
		return coordinate;
	}

	public String getDistance() {
		return distance;
	}

	public void setImpressTime(String impressTime) {
		this.impressTime = impressTime;
	}

	public void setClickTime(String clickTime) {
		this.clickTime = clickTime;
	}

	private NearbyStoreBean(Parcel in) {
		storeId = in.readInt();
		storeName = in.readString();
		description = in.readString();
		imageName = in.readString();
		coordinate = in.readString();
		distance = in.readString();
		rating = in.readFloat();
		source = in.readString();
		impressTime = in.readString();
		clickTime = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(storeId);
		dest.writeString(storeName);
		dest.writeString(description);
		dest.writeString(imageName);
		dest.writeString(coordinate);
		dest.writeString(distance);
		dest.writeFloat(rating);
		dest.writeString(source);
		dest.writeString(impressTime);
		dest.writeString(clickTime);
	}

	public static final Parcelable.Creator<NearbyStoreBean> CREATOR = new Parcelable.Creator<NearbyStoreBean>() {
		@Override
		public NearbyStoreBean createFromParcel(Parcel in) {
			return new NearbyStoreBean(in);
		}

		@Override
		public NearbyStoreBean[] newArray(int size) {
			return new NearbyStoreBean[size];
		}
	};

	/**
	 * What the nearby-store log reports of this store: where it was shown nearby, when, and when
	 * it was opened. Empty for a store that was not listed as nearby (no source) or was neither
	 * shown nor opened.
	 */
	public String getNearbyInfo() {
		if (source == null || source.length() == 0) {
			return "";
		}
		if (isEmpty(impressTime) && isEmpty(clickTime)) {
			return "";
		}
		return source + "," + (impressTime == null ? "" : impressTime) + "," + (clickTime == null ? "" : clickTime);
	}

	/**
	 * One record of the nearby-store log.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("store_id", storeId);
		json.put("source", source);
		json.put("distance", distance == null ? "" : distance);
		json.put("impress_time", impressTime == null ? "" : impressTime);
		json.put("click_time", clickTime == null ? "" : clickTime);
		return json;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}


}
