package com.draledor.traveldoor.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.util.Locale;

/*The task to make a request to register the app to the server for push notification
 */

public class RegisterIdTask extends AsyncTask {
	boolean clearFlag = false;
	DataApplication application;
	String requestUrl;
	
	/**
	 * The URL is built once on the calling thread from the registration id, default locale and
	 * coordinates. Later changes to these do not affect this task.
	 */
	public RegisterIdTask (DataApplication dataApp, double lat, double lon, boolean updatedStatusAfter) {
		Log.d("RegisterIdToServer","RegisterIdToServer()");
		application = dataApp;
		clearFlag = updatedStatusAfter;
		
		//build the request URL before the task runs
		requestUrl = AppUtils.buildRegistrationUrl(application.getGcmRegId(), Locale.getDefault().toString(), application, lat, lon);
	}
	
	protected String fetchResponse(String... request){
		Log.d("RegisterIdToServer", "doInBackground()");
		// A network error leaves "", which handleResponse treats as failure.
		String s = "";
		try{
			s = AppUtils.httpGetText(new String[]{requestUrl});
			System.out.println("Response "+s);	
		}catch(Exception e){
			e.printStackTrace();
		}
		return s;
	}
		
	/**
	 * "OK" anywhere in the response counts as success. The flag is cleared only when the
	 * constructor asked for it.
	 */
	protected void handleResponse (String result) {
		//check if need to update application flag
		if(result.contains("OK") && clearFlag){
			//if success -> update Local & global flag
			application.setUpdateLocationForPush(false);
			Log.i("RegisterIdToServer","Update Notification Location Successfully"
						+ " > set local and application to false");
		}
	}

	@Override
	protected void onPreExecute() {
	}
	
	@Override
	protected Object doInBackground(Object[] arg0) {
		return fetchResponse();
	}

	@Override
	protected void onPostExecute(Object result) {
		handleResponse((String) result);
	}
}
