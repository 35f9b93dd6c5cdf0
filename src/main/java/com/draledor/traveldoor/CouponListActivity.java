/*
 * Shows the coupons that are valid on the current date for the current app, sorted by store name,
 * each with an image and a short description. onCreate reads the language, app id and city code
 * from preferences, builds the header, and starts LoadCouponsTask. The task fills the shared
 * coupons list from the local database off the main thread. Its onPostExecute then binds the list
 * to the list view, or shows an alert when the list is empty. Tapping a row opens
 * CouponSwipeDetailActivity with the whole sorted list and the tapped position.
 */
package com.draledor.traveldoor;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.draledor.island.R;
import com.draledor.traveldoor.bean.CouponStoreBean;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.LcoStoreDao;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DownloadTask;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class CouponListActivity extends SlideMenuTabActivity {

	private Context context;
	private ListView listView;
	private String language;
	private int appId;
	private String cityCode;

	private ArrayList<CouponStoreBean> coupons;

	private void initViews() {
		ImageView back = (ImageView) findViewById(R.id.simplelist_back);
		TextView cityName = (TextView) findViewById(R.id.simplelist_header_text);

		listView = (ListView) findViewById(R.id.simplelist_listview);
		listView.setDivider(null);

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The header text is the localized "top_coupon_" string for the language read in onCreate,
		// so initViews must run after the preferences are loaded.
		cityName.setText(AppUtils.getLocalizedString(context, "top_coupon_", language));
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_listview);

		context = this;
		// These three values are read before initViews and before the task starts, because the
		// header, the query and the adapter's image paths all use them.
		language = app.getCodePreference("lan");
		appId = app.getIntPreference("CurrentAppId");
		cityCode = app.getStringValue("CityCode");

		initViews();

		new LoadCouponsTask().execute();
		
		sendEvent("pages", TravelDoorConstants.screenCouponList, "");
	}

	@Override
	protected void onStart() {
		GoogleAnalytics.getInstance(this).reportActivityStart(this);

		trackScreen(TravelDoorConstants.screenCouponList);

		super.onStart();
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	private class LoadCouponsTask extends AsyncTask<String, String , String> {

		@Override
		protected String doInBackground(String... arg0) {
			// The field is replaced on the background thread and read on the main thread only in
			// onPostExecute. That runs after doInBackground returns, so the two never touch the
			// list at the same time.
			coupons = new ArrayList<CouponStoreBean>();
			DatabaseHelper databaseHelper = null;
			try {
				CouponStoreBean couponTmp;
				databaseHelper = new DatabaseHelper(context);
				LcoStoreDao dao = new LcoStoreDao(databaseHelper.getDatabase());

				// Columns are read by position 0 to 7 in constructor order, so the query's column
				// order must match CouponStoreBean's constructor arguments.
				Cursor couponCursor = dao.queryValidCoupons(appId, AppUtils.getCurrentDate());

				if(couponCursor.moveToFirst()) {
					do {
						// A row that fails to convert is skipped, and the remaining rows are still
						// loaded.
						try {
							couponTmp = new CouponStoreBean(couponCursor.getInt(0), couponCursor.getInt(1), couponCursor.getString(2), 
									couponCursor.getString(3), couponCursor.getString(4), couponCursor.getString(5),
									couponCursor.getString(6), couponCursor.getString(7));

							coupons.add(couponTmp);

						} catch (Exception e) {
							e.printStackTrace();
						}

					} while (couponCursor.moveToNext());
				}

				couponCursor.close();

			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				// The database is closed in finally whether or not the query succeeded.
				if(databaseHelper != null) {
					databaseHelper.closeDatabase();
				}
			}

			// Language code "001" sorts with a Collator for Locale.JAPANESE. Any other code uses
			// plain String ordering.
			if(coupons.size() > 0) {
				if(language.equals("001")) {
					Collections.sort(coupons, new JapaneseNameComparator());
				} else {
					Collections.sort(coupons, new NameComparator());
				}
			}

			// The result is unused, because onPostExecute reads the coupons field instead.
			return null;
		}

		@Override
		public void onPostExecute(String s) {
			// An empty list, which also results when the query threw, shows the
			// "search_coupon_alert_" dialog and sets no adapter.
			if(coupons.size() > 0) {
				CouponAdapter couponAdapter = new CouponAdapter(context, coupons);
				listView.setAdapter(couponAdapter);
				couponAdapter.notifyDataSetChanged();
				
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						Intent intent = new Intent(getBaseContext(), CouponSwipeDetailActivity.class);
						// The sorted list is passed whole, so the position indexes the same order
						// the user sees.
						intent.putParcelableArrayListExtra("couponList", coupons);
						intent.putExtra("position", arg2);
						startActivity(intent);
					}
				});

			} else {
				AppUtils.showMessageDialog(AppUtils.getLocalizedString(context, "search_coupon_alert_",
						language), context);
			}
		}
	}

	public class NameComparator implements Comparator {
		@Override
		public int compare(Object obj1, Object obj2) {
			CouponStoreBean w1 = (CouponStoreBean) obj1;
			CouponStoreBean w2 = (CouponStoreBean) obj2;

			return compareByName(w1, w2);
		}

		public int compareByName(CouponStoreBean w1, CouponStoreBean w2) {
			// Spaces are removed first, so "A B" and "AB" compare equal. String.compareTo orders
			// by UTF-16 code unit, so "Zoo" sorts before "apple".
			return w1.getStoreName().replaceAll(" ", "").compareTo(w2.getStoreName().replaceAll(" ", ""));
		}
	}

	public class JapaneseNameComparator implements Comparator {
		@Override
		public int compare(Object obj1, Object obj2) {
			CouponStoreBean w1 = (CouponStoreBean) obj1;
			CouponStoreBean w2 = (CouponStoreBean) obj2;

			return compareByJapaneseName(w1, w2);
		}

		public int compareByJapaneseName(CouponStoreBean w1, CouponStoreBean w2) {
			// A new Collator is obtained for every comparison the sort makes.
			Collator instance = Collator.getInstance(Locale.JAPANESE);
			return instance.compare(w1.getStoreName().replaceAll(" ", ""), w2.getStoreName().replaceAll(" ", ""));
		}
	}

	public class CouponAdapter extends ArrayAdapter<CouponStoreBean> {

		/**
		 * Shared across calls and overwritten on each getView, so it holds only the row being
		 * bound.
		 */
		CouponStoreBean current;
		ArrayList<CouponStoreBean> items;

		public CouponAdapter(Context context, ArrayList<CouponStoreBean> points) {
			super(context, R.layout.feature_list0, points);
			this.items = points;
		}

		class ViewHolder {
			public ImageView avatar;
			public TextView title;
			public TextView description;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			// A new row is inflated only when there is no recycled view. Its child views are
			// cached in a ViewHolder tag, so reused rows skip the findViewById lookups.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.feature_list0, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.avatar = (ImageView) convertView.findViewById(R.id.feature_list_avatar);
				viewHolder.title = (TextView) convertView.findViewById(R.id.feature_list_title);
				viewHolder.description = (TextView) convertView.findViewById(R.id.feature_list_discription);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}

			try {
				current = items.get(position);
				// The image is cleared first so a recycled row does not keep the previous coupon's
				// image when this coupon has none.
				viewHolder.avatar.setImageBitmap(null);

				// An image is loaded only with storage permission and a non-empty image name.
				// Otherwise the row stays without an image.
				if(AppUtils.hasStoragePermission(context) && current.getCouponImage().length() > 0) {
					try {

						String avatarName = current.getCouponImage();
						Bitmap avatarBitmap = BitmapFactory.decodeFile(new TravelDoorConstants()
								.getCouponDirectory(cityCode, language) + avatarName);

						// A null bitmap with network access queues a download into the coupon
						// directory. The file is saved under the stored name, which is already
						// without its extension, and this row is left without an image.
						if(avatarBitmap == null && AppUtils.isNetworkAvailable(context)) {
							new DownloadTask().execute(new ServerUrls().couponUrl(cityCode, language, 
									avatarName), new TravelDoorConstants().getCouponDirectory(cityCode, language) 
									+ avatarName);
						}

						if(avatarBitmap != null) {
							viewHolder.avatar.setImageBitmap(avatarBitmap);
						}
					}

					catch (Exception e) {
						e.printStackTrace();
					}
				}

				viewHolder.title.setText(current.getStoreName());

				String temp = current.getCouponInfo();
				String description;

				// Text containing both '<' and '>' is treated as HTML. Its markup is stripped and
				// double newlines are halved, since replace works on non-overlapping pairs, so
				// "\n\n\n\n" becomes "\n\n".
				if(temp.contains("<") && temp.contains(">")) {
					description = Html.fromHtml(temp).toString().replace("\n\n", "\n");
				} else {
					description = temp;
				}

				viewHolder.description.setText(description);

			} catch(Exception e) {
				// Any failure while binding leaves the row partly filled, and the view is still
				// returned.
				e.printStackTrace();
			}
			return convertView;
		}
	}
}
