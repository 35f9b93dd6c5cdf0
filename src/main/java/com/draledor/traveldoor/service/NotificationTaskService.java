/*
 * Handles a tapped push notification. onHandleIntent picks the screen to open from the intent
 * extras. A URL opens OpenBrowser, a store id found in the local database opens StoreActivity, and
 * any other case opens the start activity. When a push id is present and the network is up, it
 * also reports the click to the server and saves the push id and click time in seconds on the
 * application object. onStartCommand stores the start id in the intent so PushCountTask can call
 * stopSelf(startId) once the report finishes.
 */
package com.draledor.traveldoor.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.draledor.traveldoor.OpenBrowser;
import com.draledor.traveldoor.StoreActivity;
import com.draledor.traveldoor.TravelDoorStartActivity;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.LcoStoreDao;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.TravelDoorConstants;

public class NotificationTaskService extends IntentService {

	public NotificationTaskService(){
		super(NotificationTaskService.class.getSimpleName());
		Log.i("NotificationTaskService", "enter NotificationTaskService");
	}

	private static final String EXTRA_START_ID = "notification_task_start_id";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onHandleIntent does not receive the start id, so it travels to the worker thread as an
		// extra.
		intent.putExtra(EXTRA_START_ID, startId);
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Looks the store up in the local database. Any exception gives false, and the database is
	 * closed in the finally block on every path.
	 */
	private boolean hasStore(int storeId){
		boolean hasStore = false;
		DatabaseHelper dbHelper = new DatabaseHelper(NotificationTaskService.this);
		SQLiteDatabase db;
		try {
			db = dbHelper.getDatabase();
			LcoStoreDao dao = new LcoStoreDao(db);
			Cursor cursor = dao.queryStoreById(storeId);
			// The result of moveToFirst is ignored, and the row count alone decides the answer.
			cursor.moveToFirst();
			if(cursor.getCount()>0)
				hasStore = true;
			else
				hasStore = false;
			try {
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			dbHelper.closeDatabase();
		}
		Log.i("NotificationTaskService", "Store Id: " + storeId + " is " + hasStore);
		return hasStore;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i("NotificationTaskService", "enter onHandleIntent " + intent.toString() );
		Intent nextIntent = null;

		// The "url" extra is expected to be present, and an empty string means the notification
		// carries no link.
		String pdfPath = intent.getStringExtra("url");
		int storeId = intent.getIntExtra("store_id",0);
		CharSequence appId = intent.getCharSequenceExtra("appId");
		int pushId = intent.getIntExtra("push_notification_id", 0);


		if(pdfPath.length()>0){
			if (!pdfPath.startsWith("http://") && !pdfPath.startsWith("https://"))
				pdfPath = "http://" + pdfPath;
			nextIntent = new Intent(NotificationTaskService.this, OpenBrowser.class);
			nextIntent.putExtra("url", pdfPath);
		}else{
			// A store id of 0 means no store. A store id missing from the local database also
			// falls back to the start activity.
			if(storeId!=0 && hasStore(storeId)){
				nextIntent = new Intent(NotificationTaskService.this, StoreActivity.class);
				nextIntent.putExtra("LCO_Store_id", storeId);
				nextIntent.putExtra("appId", appId);
			}else{
				nextIntent = new Intent(NotificationTaskService.this, TravelDoorStartActivity.class);
			}
		}
		nextIntent.putExtra("push_notification_id", pushId);
		// NEW_TASK is needed because the activity is started from a service context and not from
		// an activity.
		nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(nextIntent);

		DataApplication app = (DataApplication) getApplication();

		// With no push id or no network, no report is sent and the push id and time are not saved.
		if(pushId!=0 && AppUtils.isNetworkAvailable(getBaseContext())){
			// For push id 12 this gives pushNotificationUrl?push_notification_id=12&uuid=<device
			// uuid>&os_type=<dataVersion>.
			String url = ServerUrls.pushNotificationUrl
					+ "?push_notification_id=" + pushId
					+ "&uuid=" + AppUtils.getOrCreateUuid(app)
					+ "&os_type=" + TravelDoorConstants.dataVersion;

			PushCountTask countTask = new PushCountTask();
			countTask.startId = intent.getIntExtra(EXTRA_START_ID, 0);
			countTask.execute(url);

			Log.i("NotificationTaskService", ">>> Update Server that Notification had been Clicked!");
			app.setPushNotificationId(pushId);
			app.setPushNotificationSojournTime(System.currentTimeMillis() / 1000L);
		}
	}

	/**
	 * Sends the click report as an HTTP GET on a background thread. Its onPostExecute runs on the
	 * main thread and stops the service for the recorded start id.
	 */
	class PushCountTask extends AsyncTask<String, Void, String> {
		int startId;

		@Override
		protected void onPreExecute() {
		}

		protected String sendPushCount(String... params) {

			// A failed request yields "" and is only printed, and the service is still stopped
			// afterwards.
			String responce = "";
			try {
				responce = AppUtils.httpGetText(params);
				Log.i("NotificationTaskService", "Push Count to Server Response: " + responce);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return responce;
		}

		@Override
		protected String doInBackground(String... params) {
			return sendPushCount(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onSendFinished(result);
		}

		protected void onSendFinished(String result) {
			// stopSelf with a start id stops the service only if no later start request has
			// arrived since.
			stopSelf(startId);
		}
	}
}
