package com.draledor.traveldoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.backend.BackendServer;
import standin.travelprice.TravelPriceServer;

/** What the job tests share: the stand-in servers, the permissions, and letting the app's work run. */
public class AppTestSupport {

	/** Starts the backend and travel-price stand-ins (once per JVM). */
	public static void startServers() {
		BackendServer.ensureStarted();
		TravelPriceServer.ensureStarted();
	}

	public static void grantPermissions() {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** Runs the main looper while background tasks and timers go on, for about the given time. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		} while (System.currentTimeMillis() < end);
		ShadowLooper.idleMainLooper();
	}

	/** Settles until the app's background tasks are done, so that none of them reaches into the next test. */
	public static void drain() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < 300 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
			settle(100);
		}
		settle(200);
	}

	/** Settles until the latest alert says the message, for at most the given time; returns what it says then. */
	public static String awaitAlert(String message, long millis) {
		String said = null;
		long end = System.currentTimeMillis() + millis;
		while (!message.equals(said) && System.currentTimeMillis() < end) {
			settle(200);
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			said = latest == null ? null : String.valueOf(Shadows.shadowOf(latest).getMessage());
		}
		return said;
	}

	/** Settles until the activity starts another one, for at most the given time; returns its Intent or null. */
	public static Intent awaitStarted(Activity from, long millis) {
		long end = System.currentTimeMillis() + millis;
		Intent next;
		while ((next = Shadows.shadowOf(from).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			settle(100);
		}
		return next;
	}

	/** The screen the given one opened next, checked to be of the given class, created and resumed. */
	public static <T extends Activity> T follow(Activity from, Class<T> screen, long millis) {
		Intent next = awaitStarted(from, millis);
		assertNotNull("no screen opened after " + from.getClass().getSimpleName(), next);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** The text the screen's TextView with the given id shows. */
	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The text the view's TextView child with the given id shows. */
	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Settles until the list has rows, for at most ten seconds. */
	public static void awaitRows(ListView list) {
		long end = System.currentTimeMillis() + 10000;
		while ((list.getAdapter() == null || list.getAdapter().getCount() == 0) && System.currentTimeMillis() < end) {
			settle(100);
		}
	}

	/** The text of the given view in the list's row, as the adapter builds it. */
	public static String rowText(ListView list, int row, int id) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	/** A shown price's digits as a number. */
	public static long amount(String price) {
		return Long.parseLong(price.replaceAll("[^0-9]", ""));
	}
}
