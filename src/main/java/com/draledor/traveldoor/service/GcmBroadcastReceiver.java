package com.draledor.traveldoor.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.draledor.island.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Receives a push message as Play services delivers it, and posts a notification with the
 * message's title and text. Tapping the notification starts NotificationTaskService with the
 * message's url (empty when it has none), store_id, appId and push_notification_id.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	private static final String CHANNEL_ID = "push";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Deleted-messages and send-error notices carry no message to show.
		if (!GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(GoogleCloudMessaging.getInstance(context).getMessageType(intent))) {
			return;
		}
		String url = intent.getStringExtra("url");
		Intent tap = new Intent(context, NotificationTaskService.class);
		tap.putExtra("url", url == null ? "" : url);
		tap.putExtra("store_id", toInt(intent.getStringExtra("store_id")));
		tap.putExtra("appId", intent.getStringExtra("appId"));
		tap.putExtra("push_notification_id", toInt(intent.getStringExtra("push_notification_id")));
		// Each message gets its own request code and notification id, so one does not replace another.
		int id = (int) System.currentTimeMillis();
		PendingIntent onTap = PendingIntent.getService(context, id, tap,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT));
		}
		manager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(intent.getStringExtra("title"))
				.setContentText(intent.getStringExtra("message"))
				.setContentIntent(onTap)
				.setAutoCancel(true)
				.build());
	}

	/** Message values are text; a missing or non-numeric one is 0. */
	private static int toInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
