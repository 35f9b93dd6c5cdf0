package com.draledor.traveldoor;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draledor.island.R;
import com.draledor.traveldoor.bean.AppInfo;
import com.draledor.traveldoor.database.ApplicationDao;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.parser.AppParser;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.DataSyncer;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.draledor.traveldoor.utils.ZipExtractor;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The city list: the cities of the current language from the server, each downloaded into files
 * and the database on first choice, then opened in TopActivity.
 */
public class AddInActivity extends SlideMenuTabActivity {

	/** The files of a city's data zip, in the order DataSyncer.syncData reads them. */
	private static final String[] CITY_FILES = { "list_category", "list_defaultstore", "list_countryinfo",
			"list_spot", "list_coupon", "list_snsstore", "get_general", "gift", "comments", "list_feature",
			"list_ranking" };

	private String language;
	private ListView cityList;
	private final List<AppInfo> cities = new ArrayList<AppInfo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_in);
		language = app.getCodePreference("lan");
		((TextView) findViewById(R.id.add_in_title)).setText(AppUtils.getLocalizedString(this, "add_in_title_", language));
		cityList = (ListView) findViewById(R.id.add_in_list);
		cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppInfo city = cities.get(position);
				if (city.getDownloadFlag() == 1) {
					openCity(city);
				} else if (AppUtils.isNetworkAvailable(AddInActivity.this)) {
					new CityDownloadTask().execute(city);
				} else {
					Toast.makeText(AddInActivity.this, AppUtils.getLocalizedString(AddInActivity.this,
							"add_in_no_network_", language), Toast.LENGTH_LONG).show();
				}
			}
		});
		trackScreen(TravelDoorConstants.screenAddIn);
		new CityListTask().execute();
	}

	/** Keeps the city's id and code where TopActivity reads them, and opens it. */
	private void openCity(AppInfo city) {
		app.putStringValue("CityCode", city.getCityCode());
		app.commitIntPreference("CurrentAppId", city.getId());
		app.setCityLanguage(language);
		Intent intent = new Intent(this, TopActivity.class);
		startActivity(intent);
		finish();
	}

	/** Reads the stored cities of the current language, downloaded or not. */
	private List<AppInfo> readCities(ApplicationDao dao) {
		List<AppInfo> list = new ArrayList<AppInfo>();
		Cursor c = dao.findByLanguage(language);
		while (c.moveToNext()) {
			list.add(new AppInfo(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
					c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getInt(9), c.getString(10),
					c.getInt(11), c.getString(12), c.getString(13), c.getInt(14), c.getInt(15)));
		}
		c.close();
		return list;
	}

	/** Fetches the city list and the city icons from the server into the Applications table. */
	private class CityListTask extends AsyncTask<Void, Void, List<AppInfo>> {
		@Override
		protected List<AppInfo> doInBackground(Void... params) {
			DatabaseHelper helper = new DatabaseHelper(AddInActivity.this);
			try {
				ApplicationDao dao = new ApplicationDao(helper.getDatabase());
				if (AppUtils.isNetworkAvailable(AddInActivity.this)) {
					String raw = AppUtils.httpGetText(new String[] { ServerUrls.listApplicationUrl });
					HashMap<Integer, AppInfo> apps = AppParser.parseApps(raw, app);
					for (AppInfo a : apps.values()) {
						if (dao.insert(a.getId(), a.getName(), a.getCountry(), a.getLanguage(), a.getPlatform(),
								a.getRegistedDate(), a.getDlNumber(), a.getUpdatedDate(), a.getInsertedDate(),
								a.getDownloadFlag(), a.getApplicationIcon(), a.getDownloading(), a.getCityCode(),
								a.getIconUrl(), a.getUpdateNumber(), a.getIsLightFlg()) == -1) {
							dao.updateInfo(a.getName(), a.getApplicationIcon(), a.getIconUrl(), a.getId(), a.getIsLightFlg());
						}
					}
					String iconDir = new TravelDoorConstants().getIconDirectory("country");
					String iconZip = iconDir + "android_country_icon_data.zip";
					AppUtils.downloadFile(ServerUrls.countryIconDataUrl, iconZip);
					new ZipExtractor().unzip(iconZip, iconDir);
				}
				return readCities(dao);
			} finally {
				helper.closeDatabase();
			}
		}

		@Override
		protected void onPostExecute(List<AppInfo> result) {
			cities.clear();
			cities.addAll(result);
			final String iconDir = new TravelDoorConstants().getIconDirectory("country");
			cityList.setAdapter(new ArrayAdapter<AppInfo>(AddInActivity.this, R.layout.add_in_item, R.id.add_in_item_name, cities) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View row = super.getView(position, convertView, parent);
					AppInfo city = getItem(position);
					((TextView) row.findViewById(R.id.add_in_item_name)).setText(city.getName());
					((TextView) row.findViewById(R.id.add_in_item_state)).setText(AppUtils.getLocalizedString(
							AddInActivity.this, city.getDownloadFlag() == 1 ? "add_in_open_" : "add_in_download_", language));
					File icon = new File(iconDir + AppUtils.removeExtension(city.getApplicationIcon()));
					ImageView iconView = (ImageView) row.findViewById(R.id.add_in_item_icon);
					if (icon.exists()) {
						iconView.setImageBitmap(BitmapFactory.decodeFile(icon.getAbsolutePath()));
					} else {
						iconView.setImageResource(R.drawable.add_in_city);
					}
					return row;
				}
			});
		}
	}

	/** Downloads a city's data zip, unpacks it into files and the database, and opens the city. */
	private class CityDownloadTask extends AsyncTask<AppInfo, Void, AppInfo> {
		private ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = ProgressDialog.show(AddInActivity.this, null,
					AppUtils.getLocalizedString(AddInActivity.this, "add_in_downloading_", language), true);
		}

		@Override
		protected AppInfo doInBackground(AppInfo... params) {
			AppInfo city = params[0];
			String downloadDate = AppUtils.getTimestampString();
			try {
				JSONObject data = new JSONObject(AppUtils.httpGetText(new String[] {
						new ServerUrls().downloadDataUrl(city.getId()) }));
				app.writeStringPreference("Code" + city.getId(), data.getString("skobbler_mapcode"));
				app.commitStringPreference("Coord" + city.getId(), data.getString("map_coordinate"));
				downloadDate = data.optString("download_date", downloadDate);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			String name = language + "_" + city.getCityCode();
			String dir = TravelDoorConstants.getAppStorageDirectory() + "/" + language + "/" + city.getCityCode() + "/";
			String zip = dir + name + ".zip";
			new File(dir).mkdirs();
			AppUtils.downloadFile(city.getCountry() + language + "/" + city.getCityCode() + "/" + name + ".zip", zip);
			if (!new File(zip).exists()) {
				return null;
			}
			if (!new ZipExtractor().unzip(zip, dir)) {
				return null;
			}
			new File(zip).delete();
			List<String> updateStrs = new ArrayList<String>();
			for (String file : CITY_FILES) {
				// list_snsstore and get_general are not read: syncData takes "" at their places.
				updateStrs.add(file.equals("list_snsstore") || file.equals("get_general") ? "" : AppUtils.readFile(dir + file));
			}
			DataSyncer.syncData(AddInActivity.this, updateStrs, city.getId(), app);
			for (String file : CITY_FILES) {
				if (!file.equals("list_ranking")) {
					new AppUtils().deleteFile(dir + file);
				}
			}
			DatabaseHelper helper = new DatabaseHelper(AddInActivity.this);
			try {
				new ApplicationDao(helper.getDatabase()).updateDownloadFlag(1, downloadDate, city.getId());
			} finally {
				helper.closeDatabase();
			}
			return city;
		}

		@Override
		protected void onPostExecute(AppInfo city) {
			progress.dismiss();
			if (city == null) {
				Toast.makeText(AddInActivity.this, AppUtils.getLocalizedString(AddInActivity.this,
						"add_in_no_network_", language), Toast.LENGTH_LONG).show();
				return;
			}
			openCity(city);
		}
	}
}
