/*
 * Uploads nearby-store analytics records, doing all its work inside the constructor. It serialises
 * the given beans to a JSON array string, merges it with the array string already saved on the
 * application object, and, when online, posts the merged records in chunks of 50. When offline it
 * saves the merged string back for a later upload. A post answered with status OK clears the saved
 * records. The HTTP calls run on the calling thread, so the constructor has to be run off the main
 * thread.
 */
package com.draledor.traveldoor.service;

import android.content.Context;
import android.util.Log;

import com.draledor.traveldoor.bean.NearbyStoreBean;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PostNearbyAnalytics {
	private static final String TAG = PostNearbyAnalytics.class.getName();
	
	Context context;
	DataApplication app;
	ArrayList<NearbyStoreBean> nearbyStores;
	String existingInfo;
	String newInfo;
	
	public PostNearbyAnalytics(Context context, DataApplication app, ArrayList<NearbyStoreBean> nearbyStores) {
		Log.i("PostNearbyAnalytics", "STARTED! ");
		this.context = context;
		this.app = app;
		// Must be assigned before buildNearbyInfo is called on the next lines, because that method
		// reads this list.
		this.nearbyStores = nearbyStores; 
		
		this.existingInfo = app.getNearbyStores();
		this.newInfo = buildNearbyInfo();
		
		Log.i("PostNearbyAnalytics", "existingNearbyInfo: " + existingInfo);
		Log.i("PostNearbyAnalytics", "newNearbyInfo: " + newInfo);
		
		String combineNearbyStore = this.newInfo;
		// Merges the two arrays as text by dropping the saved array's closing bracket and the new
		// array's opening bracket, so "[{a}]" and "[{b}]" become "[{a},{b}]". Both strings are
		// assumed to be well-formed arrays.
		if (newInfo.length() > 0 && existingInfo.length() > 0) 
			combineNearbyStore = existingInfo.substring(0, existingInfo.length() - 1) + "," + newInfo.substring(1);
		
		Log.i("PostNearbyAnalytics", "combineNearbyStore: " + combineNearbyStore);
		boolean vaildResult = true;
		if (combineNearbyStore.length() > 0) {
			if(AppUtils.isNetworkAvailable(context)) {
				try {
					JSONArray combinedArray = new JSONArray(combineNearbyStore);
					Log.d(TAG, "combinedArray length: " + combinedArray.length());
					Log.d(TAG, "combinedArray /50: " + combinedArray.length()/50);
					// records are posted in chunks of 50
					int totalIndex = (combinedArray.length()/50 + 1);
					for(int i = 0; i < totalIndex; i++) {
						JSONArray subArray = new JSONArray(); 
						// The second condition stops the last chunk at the end of the array.
						for (int j = 0; j < 50 && (i*50+j) < combinedArray.length(); j++) {
							subArray.put(combinedArray.get(i*50+j));
						}
						postRecords(subArray.toString());
					}
				} catch (Exception e) {
					Log.e("PostNearbyAnalytics", "Exception! " + e.getMessage());
					e.printStackTrace();
				}
				
			} else {
				vaildResult = false;
			}
		} else {
			Log.d(TAG, "no records to update");
		}
		
		// without a network the records are kept for a later upload
		if(!vaildResult)
			saveCombined(combineNearbyStore);
	}
	
	/**
	 * Collects the JSON of each bean whose nearby info is non-empty into one array string. A bean
	 * that throws is skipped.
	 */
	public String buildNearbyInfo() {
		String info = "";
		JSONArray array = new JSONArray();
		for (int index = 0; index <nearbyStores.size(); index++) {
			try {
				NearbyStoreBean n = nearbyStores.get(index);
				if (n.getNearbyInfo().length() > 0) {
					JSONObject info0 = n.toJson();
					array.put(info0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// An empty result is returned as "" and not "[]", because the constructor's length checks
		// rely on that.
		if (array.length() == 0) {
			info = "";
		} else {
			try {
				info = array.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return info;
	}
	
	/**
	 * Wraps one chunk of records in an object carrying the device id, vendor and platform, then
	 * posts it as a UTF-8 JSON body.
	 */
	public void postRecords(String records) {
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost("http://logapi.example/nearby_logs/store");
				
			try {
				
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("device_id", app.getUuid());
				jsonObject.put("vendor", TravelDoorConstants.appPackageName);
				jsonObject.put("platform", "android");
				jsonObject.put("records", new JSONArray(records));

				StringEntity se = new StringEntity(jsonObject.toString(), "UTF-8");
				httpPost.setEntity(se);
				Log.i(TAG + " PostInfoToServer", "HTTP POST: " + jsonObject.toString());
				
				String log = "---input--- " + "\n" + "device_id: " + app.getUuid() + "\n" + "vendor: " + TravelDoorConstants.appPackageName + "\n" + "platform: android" + "\n" +"records: " + records + "\n" + "-----------";
				
				Log.i(TAG + " PostInfoToServer", log);
				HttpResponse response = httpclient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				String respone = EntityUtils.toString(entity);
				Log.i(TAG, "respone: " + respone);
				try {
					JSONObject jRespone = new JSONObject(respone);
					// Only a status of "OK", in any case, clears the saved records, and it clears
					// the whole saved string. Any other response or unreadable body leaves the
					// saved records as they are.
					if(jRespone.getString("status").equalsIgnoreCase("OK")) {
						Log.i(TAG, "Push success ");
						app.setNearbyStores("");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Each chunk gets its own client, which is shut down here even when the inner try
			// failed.
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("PostInfoToServer", "Error in PostDataGPSToServer postData " + e.toString());
		}
		
	}
	
	/**
	 * Replaces the stored string completely rather than appending to it.
	 */
	public void saveCombined(String combined) {
		app.setNearbyStores(combined);
	}
	
}
