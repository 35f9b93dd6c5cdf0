package com.draledor.traveldoor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.RegisterIdTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Listens for connectivity broadcasts and confirms real internet access with an HTTP request. On a
 * change from offline to online it re-registers the push id with the stored GPS location.
 * onReceive starts a PingTask only when the last ping did not succeed and no ping is flagged as
 * running. The task's result, delivered on the main thread, updates wasConnected and clears
 * pinging. This state lives in instance fields and is shared between the receiver and its inner
 * task.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	protected Boolean connected;
	/**
	 * Set to true only after a successful ping. It is reset by a no-connectivity broadcast or by a
	 * failed ping.
	 */
	protected boolean wasConnected = false;
	/**
	 * Prevents a second ping while one is running. It is set in the background thread and cleared
	 * in handlePingResult.
	 */
	boolean pinging = false;
	boolean pingSucceeded;
	Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if ((activeNetInfo != null) && (activeNetInfo.getState() == NetworkInfo.State.CONNECTED)) {
			connected = true;
			if (!wasConnected && !pinging) {
				PingTask pingAttempt = new PingTask(context);
				pingAttempt.execute();
			}
		} else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
			connected = false;
			wasConnected = false;
		}
	}

	class PingTask extends AsyncTask<String, String, Boolean> {
		Context context;
		protected PingTask(Context context) {
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return ping(params);
		}

		protected Boolean ping(String... params) {
			pinging=true;
			HttpURLConnection connection = null;
			try {
				URL url = new URL("https://www.google.com");
				connection = (HttpURLConnection) url.openConnection();
				// A connect that takes longer than 500 ms throws IOException and counts as a
				// failed ping.
				connection.setConnectTimeout(500);
				connection.connect();
				// Only HTTP 200 counts as online. Any other code, including a redirect, counts as
				// a failure.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					Log.i("ConnectionChangeRec", "* ping  with ResponseCode: " + connection.getResponseCode());
					return true;
				} else {
					Log.i("ConnectionChangeRec", "* Connection is too slow with ResponseCode: " + connection.getResponseCode());
				}
			} catch(MalformedURLException e) {
				Log.e("ConnectionChangeRec", "Erroe in URL to ping " + e);
			} catch (IOException e) {
				Log.e("ConnectionChangeRec", "Error in ping "+e);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result){
			handlePingResult(result);
		}

		protected void handlePingResult(Boolean result){
			ConnectionChangeReceiver.this.pingSucceeded = result;
			// Re-registration needs four things: a change from not connected, a non-empty GCM id,
			// the location-for-push flag, and coordinates that pass validation. A number-format
			// failure is caught and only printed.
			if (!wasConnected && pingSucceeded) {
				DataApplication app = (DataApplication) context.getApplicationContext();
				if(!app.getGcmRegId().isEmpty() && app.isUpdateLocationForPush()){
					if(AppUtils.areCoordinatesValid(app.getGpsLocationLatitude(), app.getGpsLocationLongitude())){
						try {
							double latitude = Double.parseDouble(app.getGpsLocationLatitude());
							double longitude = Double.parseDouble(app.getGpsLocationLongitude());
							new RegisterIdTask(app, latitude, longitude, true).execute(new String[0]);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Tracks the latest ping, so after a failure the next CONNECTED broadcast pings again.
			wasConnected = pingSucceeded;
			pinging=false;
		}
	}
}
