package com.draledor.traveldoor.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.draledor.traveldoor.bean.GpsLocation;

/**
 * Uploads new GPS fixes together with any backlog saved in DataApplication. collectAndSend runs
 * off the UI thread and handleResult runs on it afterwards.
 */
public class PostGpsDataTask extends AsyncTask {
	ArrayList<GpsLocation> locations = new ArrayList<GpsLocation>();
	boolean debugEnabled = true;
	Context context;
	DataApplication application;
	
	public PostGpsDataTask(Context con, ArrayList<GpsLocation> list) {
		context = con;
		// Logging follows the installed app's debuggable flag and replaces the field's default of
		// true.
		debugEnabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		locations = list;
		application = (DataApplication)con.getApplicationContext();
		if (debugEnabled)
			Log.i("PostDataGPSToServer", "Start PostDataGPSToServer... ");
	}

	//this method will post a JSON array to server
    //return true if post is successful
    private boolean postLocations(JSONArray locations) {
    	boolean successful = false;
    	
    	String body = "";
    	try{
    		HttpClient httpClient = new DefaultHttpClient();
    		
    		HttpPost httpPost = new HttpPost("https://logapi.example/gps_logs/add");
    		if(debugEnabled)
    			Log.i("PostDataGPSToServer","Post location to server: https://logapi.example/gps_logs/add");
    		try {
    			//create the POST request
	    		JSONObject holder = new JSONObject();
	    		holder.put("device_id", AppUtils.getOrCreateUuid(application));
	    		holder.put("vendor", TravelDoorConstants.appPackageName);
				holder.put("platform", "android");
				holder.put("records", locations);
				
				StringEntity se = new StringEntity(holder.toString());
				httpPost.setEntity(se);
				if(debugEnabled) {
					Log.i("PostDataGPSToServer", "HTTP POST: "+holder.toString());
					Log.i("PostDataGPSToServer", "---input--- \ndevice_id: "+AppUtils.getOrCreateUuid(application)
							+"\nvendor: "+TravelDoorConstants.appPackageName
							+"\nplatform: android"
							+ "\nrecords: "+locations.toString()+"\n-----------");
				}
				
				//response
				HttpResponse response = httpClient.execute(httpPost);
				body = EntityUtils.toString(response.getEntity());
				
				if(debugEnabled)
					Log.i("PostDataGPSToServer","respone: "+body);
				
    		}catch (Exception e){
    	 		e.printStackTrace();
    	 		return successful;
    		}
    		
    		try{
    			JSONObject jsonObject =new JSONObject(body);
    			// Success needs a JSON body whose "status" equals "OK", ignoring case. Any
    			// network, parse or missing-key error leaves the result false.
    			if(jsonObject.getString("status").equalsIgnoreCase("OK")){
    				if(debugEnabled)
    					Log.i("PostDataGPSToServer","Push success ");
    				successful=true;
    			}
    		}catch(Exception e){
    			e.printStackTrace();
    		}
        }catch(Exception e){
        	e.printStackTrace();
        	if(debugEnabled)
        		Log.e("PostDataGPSToServer","Error in PostDataGPSToServer postData " + e.toString());
        }
    	
    	return successful;
	}	
	
    public String collectAndSend(String... params) {
    	//Collect all GPS info into a JSONArray
    	if(debugEnabled)
    		Log.i("PostDataGPSToServer","doInBackground started");
		// New fixes go into the array first, and the stored backlog is appended after them.
		JSONArray locationArray = new JSONArray();
		try{
			try{
				// If one fix fails to convert, the loop stops there, but fixes already added are
				// kept.
				if(locations!=null){
					for(int i=0; i<locations.size(); i++){
						GpsLocation loc = locations.get(i);
						JSONObject singleLocation = new JSONObject();
			         	singleLocation.put("lat", ""+loc.getLat());
			         	singleLocation.put("lon", ""+loc.getLon());	         	
			         	singleLocation.put("log_time", loc.getLogTime());
			         	singleLocation.put("language_code", loc.getLanguageCode());
			         	singleLocation.put("city_code", loc.getCityCode());
			         	singleLocation.put("network_status", loc.getNetworkStatus());
			         	locationArray.put(singleLocation);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			//get Previously saved GPS array and add into the new JSONArray
			try{
				String storedGPS = application.getGpsLocations();
	            // An empty string means there is no backlog. Otherwise the value must be JSON
	            // array text, as written by setGpsLocations below.
	            if(storedGPS.length()>0){
	                if(debugEnabled)
	                	Log.i("PostDataGPSToServer","storedGPS: "+storedGPS);
	                JSONArray storedArray = new JSONArray(storedGPS);
	                Log.i(tag,"length: "+storedArray.length());
	                for(int i=0; i<storedArray.length(); i++){
	                	JSONObject singleLocation = storedArray.getJSONObject(i);
	                	locationArray.put(singleLocation);
	                	Log.i(tag, i+": "+singleLocation.toString());
	                }
	            }
			}catch(Exception e){
				Log.e(tag,e.getMessage());
				e.printStackTrace();			
			}
			if(debugEnabled)
				Log.i("PostDataGPSToServer", "locationArray length:" + locationArray.length());
			
			if(locationArray.length() == 0){
				return "No location info (in both saved Array & internal gps)";
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		//post the JSONArray in chunks, because the saved JSONArray may be large
		
		//save unsuccessfully posted locations
    	String unsuccessfulLocations="";
    	
    	// Fewer than 10 records are never sent. They are saved back and sent with a later batch
    	// once the total reaches 10.
    	if(locationArray.length()<10){
    		//Store this list only
			unsuccessfulLocations=locationArray.toString();
			Log.d(tag,"unsuccessfulLocation: length < 10");
    	}else if (locationArray.length()>=10 && locationArray.length()<=50) {
    		//only post 1 time
    		boolean result = postLocations(locationArray);
    		
    		if(!result)
    			unsuccessfulLocations=locationArray.toString();
    			
		}else	{//length > 50
			JSONArray tempLimitArray = new JSONArray();
			
			// Sends chunks of at most 50, flushing on the 50th record or on the final index. For
			// example, 120 records are posted as 50, 50, then 20.
			for(int i=0; i<locationArray.length();i++){
				try{
					tempLimitArray.put(locationArray.getJSONObject(i));
					if(tempLimitArray.length()==50 || i==locationArray.length()-1){
						if(debugEnabled)
							Log.i("PostDataGps", "this post total "+tempLimitArray.length());
						//send this one post
						boolean postResult = postLocations(tempLimitArray);
						
						if(!postResult){
							if(debugEnabled)
								Log.i("PostDataGps", "this post is not successful");
							try{
								// Merges failed chunks into one JSON array text. "[a,b]" loses its
								// "]" and gets "," plus "c]" from "[c]", giving "[a,b,c]".
								if(unsuccessfulLocations.length()==0)
									unsuccessfulLocations = tempLimitArray.toString();
								else{
									//remove the last char: ]
									unsuccessfulLocations=unsuccessfulLocations.substring(0, unsuccessfulLocations.length()-1);
									//Append next array
									unsuccessfulLocations+=",";
									unsuccessfulLocations+= tempLimitArray.toString().substring(1);
								}
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						
						//start a new chunk
						tempLimitArray = new JSONArray();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
    	String result = "";
    	// Any failed records replace the stored backlog, and "" is returned. Full success clears
    	// the backlog and returns the OK status JSON.
    	if(unsuccessfulLocations.length()>0){
    		try{
	    		//SAVE unsuccessfulLocations
		    	locations.clear();	//don't keep using old array
		    	application.setGpsLocations(unsuccessfulLocations);
    		}catch(Exception ex){
    			ex.printStackTrace();
    		}
    	}else{
	    	locations.clear();			//don't keep using old array
	    	application.setGpsLocations("");
	    	result="{\"status\":\"OK\"}"; //Successful
    	}
    	return result;
    	
    }
    
    public void handleResult(String result) {
    	if(debugEnabled)
    		Log.i("PostDataGPSToServer","result: "+result);
    	
    	// Clears the application's posting flag whatever the outcome.
    	application.setPostGpsData(false);
    }

	@Override
	public Object doInBackground(Object[] objects) {
		return collectAndSend((String[])objects);
	}
	
	@Override
	public void onPostExecute(Object result) {
		handleResult((String) result); 
	}
	
	private static final String tag = PostGpsDataTask.class.getSimpleName();
}
