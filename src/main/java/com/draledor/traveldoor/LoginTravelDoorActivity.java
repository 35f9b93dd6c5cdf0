/*
 * Signs the user in through a Facebook session and registers the account with the app's server.
 * onCreate shows an alert and returns RESULT_CANCELED when offline. When started with extras, it
 * clears the session and returns RESULT_OK. Otherwise it opens the session for publishing. Once
 * the session is open, the Graph "me" request fills the profile fields and a background task
 * resolves the avatar URL. The Handler then starts a task that posts all fields to the register
 * URL. The server's account id is saved as "Account_ID" with RESULT_OK, or 0 is saved with
 * RESULT_CANCELED when the reply cannot be read.
 */
package com.draledor.traveldoor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginTravelDoorActivity extends SlideMenuTabActivity {

	private Context context;
	private DataApplication appData;
	private ProgressDialog progressDialog;

	/**
	 * Set to true just before a login opens. onActivityResult fetches the profile only while it is
	 * set, and it is kept across activity recreation through the saved instance state.
	 */
	boolean pendingAction;
	private final String pendingActionKey = "com.draledor.traveldoor.LoginTravelDoorActivity:PendingAction";
	/**
	 * Lists the permissions requested at login. It includes publish_actions, which is why
	 * openSession uses openForPublish.
	 */
	private static final List<String> permissions = new ArrayList<String>() {
		{
			add("email");
			add("user_birthday");
			add("user_location");
			add("publish_actions");
		}
	};

	private Session session;
	/**
	 * These profile fields start empty and are filled by requestFacebookProfile and
	 * AvatarLoadTask. A field missing from the profile stays empty when the login is posted.
	 */
	private String avatarUrl = "";
	private String userName = "";
	private String email = "";
	private String accountId = "";
	private String birthday = "";
	private String place = "";
	private String accessToken = "";
	private String gender = "";
	private String locale = "";

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		default:
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appData = (DataApplication) this.getApplication();
		this.context = this;

		// With no network the login is never tried. The alert's OK button cancels the result and
		// closes the activity.
		if (!AppUtils.isNetworkAvailable(context)) {
			String message = context
					.getString(R.string.slide_network_alert_en);
			if (appData.getCodePreference("lan").equals("001")) {
				message = context.getString(R.string.slide_network_alert_jp);
			}

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					context);
			alertDialogBuilder.setMessage(message);
			alertDialogBuilder.setPositiveButton(context.getResources()
					.getString(R.string.general_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							setResult(RESULT_CANCELED);
							finish();
						}
					});

			alertDialogBuilder.create();
			alertDialogBuilder.show();
		} else {

			session = getOrCreateSession();
			
			Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
			Settings.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
			

			// Any extras in the launching intent turn this into a sign-out: the token is cleared
			// and RESULT_OK is returned without opening a login.
			if (getIntent().getExtras() != null) {

				Log.i("LoginTravelDoor", "extras not null");
				final ProgressDialog progressDialog = new ProgressDialog(
						context);
				progressDialog.setMessage(AppUtils.getLocalizedString(context,
						"general_loading_", appData.getCodePreference("lan"))
						+ "...");
				progressDialog.show();
				session.closeAndClearTokenInformation();
				setResult(RESULT_OK);
				progressDialog.dismiss();
				finish();

			} else {
				openSession();
			}

			sendEvent("pages", TravelDoorConstants.screenLoginFacebook, "");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(pendingActionKey, pendingAction);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// If the key is absent, the current value is kept.
		pendingAction = savedInstanceState.getBoolean(pendingActionKey, pendingAction);
	}

	private Session getOrCreateSession() {

		Session session = Session.getActiveSession();
		// A new session is built only when none is active or the active one is closed; an open or
		// opening session is reused.
		if (session == null || session.getState().isClosed()) {
			session = new Session.Builder(LoginTravelDoorActivity.this)
					.setApplicationId("YOUR_FACEBOOK_APP_ID").build();
			Session.setActiveSession(session);
		}

		return session;
	}

	public void openSession() {

		Log.e("Facebook info", "Sesion Open:  " + session.isOpened());
		Log.e("Facebook info", "Sesion App ID:  " + session.getApplicationId());

		// An already open session skips the login screen and goes straight to the profile request.
		if (session.isOpened()) {
			requestFacebookProfile();

		} else {
			Session.StatusCallback statusCallback = new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state,
						Exception exception) {
					// The callback reacts only to errors, which close the activity. A successful
					// login is handled in onActivityResult.
					if (exception != null) {
						Log.e("Facebook info", "exception: xxx "
								+ exception.toString());
						Log.e("Facebook info", "exception: yyy "
								+ exception.getMessage());
						Log.e("Facebook info", "exception: zzz "
								+ exception.getLocalizedMessage());
						finish();
					}
				}
			};
			pendingAction = true;
			// SUPPRESS_SSO makes the SDK log in through its web dialog instead of single sign-on
			// through the Facebook app.
			session.openForPublish(new Session.OpenRequest(this)
					.setCallback(statusCallback).setPermissions(permissions)
					.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO));
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.e("Facebook info", "Sesion Open:  " + session.isOpened());
		Log.e("Facebook info", "requestCode:  " + requestCode);
		Log.e("Facebook info", "resultCode:  " + resultCode);

		// The && order always lets the session process the result first. The profile is then
		// requested only when a login was pending and the session ended up open.
		if (session.onActivityResult(this, requestCode, resultCode, data)
				&& pendingAction && session.getState().isOpened()) {
			requestFacebookProfile();
		} else {
			Log.e("Facebook info", "Sesion FALSE:  ");
		}

	}

	/**
	 * Sends the Graph "me" request asynchronously and collects the profile into the fields. It
	 * then starts AvatarLoadTask, which leads on to the login post.
	 */
	private void requestFacebookProfile() {
		/*
		 * connection to Facebook servers -- force this code to execute off the
		 * UI thread.
		 */
		Request.executeMeRequestAsync(session,
				new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						// A null user, as on a failed request, cancels the login.
						if (user != null) {

							try {

								/*
								 * get information at Me from Facebook
								 */

								try {
									JSONObject jsonObject = response
											.getGraphObject()
											.getInnerJSONObject();
									email = readEmail(jsonObject);

									Log.i("Facebook",
											response.getGraphObject()
													.getInnerJSONObject()
													.toString());

								} catch (Exception e) {
									e.printStackTrace();
								}

								try {
									JSONObject jsonObject = response
											.getGraphObject()
											.getInnerJSONObject();
									if (jsonObject.has("gender"))
										gender = jsonObject.getString("gender");
									Log.i("Facebook info", "gender: " + gender);

									if (jsonObject.has("locale"))
										locale = jsonObject.getString("locale");
									Log.i("Facebook info", "language: "
											+ locale);

									// The place is the nested location object's "name" value, and
									// only profiles that have a location set it.
									if (jsonObject
											.has("location"))
										place = jsonObject.getJSONObject("location").getString("name");
									Log.i("Facebook info", "place: " + place);

								} catch (Exception ex) {

									System.out.println(ex.toString());
								}

								try {

									userName = user.getName();
									accountId = user.getId();
									birthday = user.getBirthday();
									accessToken = session.getAccessToken();

								} catch (Exception e1) {
									e1.printStackTrace();
								}

								// If getId failed above, accountId is still "" when the avatar
								// lookup starts.
								AvatarLoadTask t = new AvatarLoadTask(accountId);
								t.execute("");

							} catch (Exception e) {
								setResult(RESULT_CANCELED);
								appData.setIntPreference("Account_ID", 0);
								LoginTravelDoorActivity.this.finish();
								session.closeAndClearTokenInformation();
								e.printStackTrace();
							}
						} else {
							setResult(RESULT_CANCELED);
							LoginTravelDoorActivity.this.finish();
						}
					}

				});
	}

	/**
	 * Looks up the avatar URL off the main thread. It shares the progressDialog field with
	 * LoginPostTask, and each task replaces the dialog when it starts.
	 */
	private class AvatarLoadTask extends AsyncTask<String, Void, String> {

		private String facebookId;

		public AvatarLoadTask(String facebookId) {
			this.facebookId = facebookId;
		}

		@Override
		protected void onPreExecute() {
			try {

				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(AppUtils.getLocalizedString(context, "general_loading_",
						appData.getCodePreference("lan"))
						+ "...");
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected String doInBackground(String... params) {

			String s = fetchAvatarUrl(facebookId);
			Log.i("Facebook info", "url: " + s);

			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			onAvatarLoaded(result);
		}

		private void onAvatarLoaded(String result) {

			// handleMessage runs later from the main thread's queue. So avatarUrl, set on the next
			// line inside this same main-thread callback, is already assigned when LoginPostTask
			// is built.
			notifyHandler(1);

			avatarUrl = result;
			progressDialog.dismiss();
		}
	}

	/**
	 * Copies the values into its own fields when it is built, so the POST uses a fixed snapshot.
	 * These fields shadow the activity fields with the same names.
	 */
	private class LoginPostTask extends AsyncTask<String, Void, String> {

		private String name;
		private String email;
		private String accountId;
		private String birthday;
		private String avatar;
		private String place;
		private String applicationId;
		private String shareFlag;
		private String accessToken;
		private String gender;
		private String language;

		public LoginPostTask(String name2, String email2, String accountId2,
				String birthday2, String avatar2, String place2,
				String applicationId2, String shareFlag2,
				String accessToken2, String gender2, String language2) {
			name = name2;
			email = email2;
			accountId = accountId2;
			birthday = birthday2;
			avatar = avatar2;
			place = place2;
			applicationId = applicationId2;
			shareFlag = shareFlag2;
			accessToken = accessToken2;
			gender = gender2;
			language = language2;
		}

		@Override
		protected void onPreExecute() {
			try {

				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(AppUtils.getLocalizedString(context, "general_loading_",
						appData.getCodePreference("lan"))
						+ "...");
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected String doInBackground(String... params) {

			return sendLoginRequest(name, email, accountId, birthday, avatar,
					place, applicationId, shareFlag, accessToken, gender,
					language);
		}

		@Override
		protected void onPostExecute(String result) {
			onLoginResponse(result);
		}

		private void onLoginResponse(String result) {
			System.out.println("result  = " + result);
			try {

				// Any reply that is not JSON makes this throw and takes the cancel branch below,
				// including the fixed error text from sendLoginRequest.
				JSONObject jResult = new JSONObject(result);

				// The key holds a space. A missing key or a non-numeric value also throws and
				// cancels the login.
				String accountId = jResult.getString("Account Id");

				appData.setIntPreference("Account_ID", Integer.parseInt(accountId));

				// The point total is optional; failing to read it is only logged, and the login
				// still succeeds.
				if (jResult.has("Total_point")) {
					try {
						int point = jResult.getInt("Total_point");
						appData.putIntValue("PointAfterLogin", point);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				setResult(RESULT_OK);
				finish();

			} catch (Exception e) {

				e.printStackTrace();
				setResult(RESULT_CANCELED);
				appData.setIntPreference("Account_ID", 0);
				LoginTravelDoorActivity.this.finish();

			}

			// The dialog is dismissed after either branch, in its own try block.
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Posts the twelve fields, the eleven arguments plus the device UUID, as a UTF-8 URL-encoded
	 * form to the register URL and returns the response body as text. It returns "" when there is
	 * no entity, and a fixed message, which is not JSON, on a protocol or I/O error.
	 */
	public String sendLoginRequest(String name, String email, String accountId,
			String birthday, String avatar, String place, String applicationId,
			String shareFlag, String accessToken, String gender, String language) {

		String result = "";
		ArrayList<NameValuePair> postParameters;

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(ServerUrls.registerAccountUrl);

		try {

			// 8 is only the list's starting capacity; the list grows to hold all twelve pairs.
			postParameters = new ArrayList<NameValuePair>(8);
			postParameters.add(new BasicNameValuePair("name", name));
			postParameters.add(new BasicNameValuePair("email", email));
			postParameters.add(new BasicNameValuePair("account", accountId));
			postParameters.add(new BasicNameValuePair("birthday", birthday));
			postParameters.add(new BasicNameValuePair("avatar", avatar));
			postParameters.add(new BasicNameValuePair("place", place));
			postParameters.add(new BasicNameValuePair("application_id",
					applicationId));
			postParameters.add(new BasicNameValuePair("fbtw", shareFlag));
			postParameters
					.add(new BasicNameValuePair("access_token", accessToken));
			postParameters.add(new BasicNameValuePair("gender", gender));
			postParameters.add(new BasicNameValuePair("language", language));

			postParameters.add(new BasicNameValuePair("android_uuid", AppUtils
					.getOrCreateUuid(appData)));

			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
					postParameters, "UTF-8");
			httppost.setEntity(formEntity);

			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				InputStream instream = entity.getContent();
				result = AppUtils.readStream(instream);
				Log.i("Read from server", result);
			}

		}

		catch (ClientProtocolException e) {
			result = "you must check internet or server again";

		} catch (IOException e) {
			result = "you must check internet or server again";
		}

		return result;
	}

	/**
	 * With redirects turned off, reading the "Location" header gives the target that the picture
	 * URL redirects to, without downloading the image. The result is null when the header is
	 * absent or the connection fails. It is called from AvatarLoadTask's background thread.
	 */
	public static String fetchAvatarUrl(String facebookId) {
		String url = "http://graph.facebook.com/" + facebookId + "/picture";
		String location = null;

		HttpURLConnection connection = null;
		try {
			URL u = new URL(url);

			connection = (HttpURLConnection) u.openConnection();
			connection.setInstanceFollowRedirects(false);
			location = connection.getHeaderField("Location");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return location;
	}

	/**
	 * Returns "" when the profile has no "email" key.
	 */
	private String readEmail(JSONObject jObject) {
		String email = "";
		try {

			email = jObject.getString("email");
			Log.i("Facebook info", "email: " + email);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return email;
	}

	/**
	 * Sends the index through the queue in a Bundle under "message1". Only an index of 1 starts
	 * the login post.
	 */
	public void notifyHandler(int index) {
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putInt("message1", index);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * handleMessage runs on that thread's queue.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int res = msg.getData().getInt("message1");
			System.out.println("  in   = " + res);
			if (res == 1) {

				try {

					Log.d("name : ", "" + userName);
					Log.d("email : ", "" + email);
					Log.d("account : ", "" + accountId);
					Log.d("birthday : ", "" + birthday);
					Log.d("avatar : ", "" + avatarUrl);
					Log.d("place : ", "" + place);
					Log.d("gender : ", "" + gender);
					Log.d("language : ", "" + locale);

				} catch (Exception e) {
					e.printStackTrace();
				}

				String user_Name = "";
				try {
					// Escaping '%' first and then '+' makes the decode return those characters
					// unchanged. For example, "A+B 50%" becomes "A%2BB 50%25" and decodes back to
					// "A+B 50%". Doing the two replacements in the other order would turn "%2B"
					// into "%252B".
					user_Name = URLDecoder.decode(userName.replace("%", "%25").replace("+", "%2B"), "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				String user_Place = "";
				try {
					user_Place = URLDecoder.decode(place.replace("%", "%25").replace("+", "%2B"), "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				// The share flag is always "1". The application id is the "CurrentAppId" int
				// preference turned into a string, and the profile locale is sent as the language.
				LoginPostTask t = new LoginPostTask(user_Name, email, accountId,
						birthday, avatarUrl, user_Place, "" + appData.getIntPreference("CurrentAppId"),
						"1", accessToken, gender, locale);
				t.execute("");
			}
		}
	};

	@Override
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		this.trackScreen(TravelDoorConstants.screenLoginFacebook);
		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
}
