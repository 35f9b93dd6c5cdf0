package com.draledor.traveldoor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.draledor.island.R;
import com.draledor.traveldoor.bean.CategoryBean;
import com.draledor.traveldoor.bean.Store2;
import com.draledor.traveldoor.database.BookMarkDao;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.LcoStoreDao;
import com.draledor.traveldoor.database.StoreDao2;
import com.draledor.traveldoor.bean.NearbyStoreBean;
import com.draledor.traveldoor.filter.PopupMenu.OnItemSelectedListener;
import com.draledor.traveldoor.utils.CursorMapper;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.ServerUrls;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.draledor.traveldoor.utils.AppUtils;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKAnnotationView;
import com.skobbler.ngx.map.SKMapSurfaceListener;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.navigation.SKNavigationListener;
import com.skobbler.ngx.packages.SKPackageManager;
import com.skobbler.ngx.packages.SKPackageURLInfo;
import com.skobbler.ngx.positioner.SKCurrentPositionListener;
import com.skobbler.ngx.routing.SKRouteListener;
import com.skobbler.ngx.versioning.SKMapUpdateListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONObject;

public class MapActivity extends SlideMenuTabActivity implements
		SensorEventListener, OnItemSelectedListener, SKMapSurfaceListener, SKNavigationListener, SKCurrentPositionListener, SKRouteListener, SKMapUpdateListener {
	public HashMap<Integer, Integer> categoryIndexById;
	public ArrayList<CategoryBean> storeList;
	private SKMapSurfaceView mapView;
	private DataApplication app23;
	private String cityCode;
	private Context context;
	private int categoryId;
	private ImageView helpImage;
	private boolean isNavigating = false;
	private SKAnnotationView pinAnnotationView;
	private HashMap<Integer, SKAnnotation> annotationsById;
	private HashMap<String, Integer> annotationIdByCoord;
	private HashMap<String, String> categoryNameByKey;
	private HashMap<Integer, SKAnnotation> categoryMarkerAnnotations;
	private HashMap<Integer, String> categoryNames;
	private HashMap<Integer, Store2> categoryStores;

	private RelativeLayout bottomBar;

	private ImageView guideImageB;

	private View overlayView;
	private static String language8;

    
	String downloadPath = TravelDoorConstants.getMapResDirectory() + "downloadeds/";
	String[] categories;


	int[] arrowBounds;
	int[] bubbleBounds;
	private ProgressDialog loadingDialog;
	String[] categoryLabels;


	private TextView categoryTitle;
	private RelativeLayout categoryPinLayout;
	private ImageView pinCategoryImage;

	private Button actionButton;

	ArrayList<NearbyStoreBean> nearbyStores;
	private Intent intent;
	/**
	 * Fetches the map package code and centre coordinate for one app id, downloads the four
	 * package files into downloadPath and registers them as an offline package. On success, or on
	 * a failure outside a single file download, it then deletes the city's android_map and
	 * map_routing folders.
	 */
	private class MapDownloadTask extends AsyncTask<String, Integer, String> {

		int appId;
		String mapCode;
		String mapCoordinate;
		ProgressDialog progressDialog;

		private MapDownloadTask(int appId) {
			this.appId = appId;
		}

		/**
		 * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
		 * stops a sibling folder with a longer name from passing: base "/maps/dl/" rejects
		 * "/maps/dlx/a.skm", which a bare "/maps/dl" prefix would accept.
		 */
		private boolean isInsideFolder(File folder, File file) throws IOException {
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		}

		@Override
		protected String doInBackground(String... params)
		{

			SKMaps.getInstance().setConnectivityMode((byte) 1);
			Log.i("DownloadSKMap", "Downloading app Id: " + this.appId);
			HttpURLConnection connection = null;
			InputStream inputStream = null;
			OutputStream outputStream = null;
			try {
				ServerUrls serverUrls = new ServerUrls();

				String resp = AppUtils.httpGetText(new String[]{serverUrls.downloadDataUrl(this.appId)});
				// An empty response ends the task before any download and before the folder
				// cleanup.
				if (resp.length() < 1) {
					return "";
				}
				try {
					JSONObject appToDlUrlsJObj = new JSONObject(resp);
					this.mapCode = appToDlUrlsJObj.getString("skobbler_mapcode");
					this.mapCoordinate = appToDlUrlsJObj.getString("map_coordinate");
					Log.i("DownloadSKMap", "- appToDlUrlsJObj - mapCode:" + this.mapCode + "  mapCoordinate:" + this.mapCoordinate);
					// Keys combine a prefix with the app id, so app id 7 stores under "Code7" and
					// "Coord7".
					MapActivity.this.app23.writeStringPreference("Code" + this.appId, this.mapCode);
					MapActivity.this.app23.commitStringPreference("Coord" + this.appId, this.mapCoordinate);
					boolean fallbackMapOnly = true;
					// A non-numeric cityCode throws here; the catch below swallows it, and the
					// folder cleanup still runs. Only city code 90 sets fallbackMapOnly, and only
					// there are codes of 20 characters or fewer replaced.
					if (Integer.parseInt(MapActivity.this.cityCode) == 90) {
						if (this.mapCode.length() <= 20) {
							this.mapCode = "JP_138_3872_36_6332_137_9553_37_1849";
						}
					} else {
						fallbackMapOnly = false;
					}
					SKPackageURLInfo packageURLInfo = SKPackageManager.getInstance().getURLInfoForPackageWithCode(this.mapCode, fallbackMapOnly);

					// .skm, .txg, .ngi and .ngi.dat files of the map package
					HashMap<String, URL> mapDetailDlUrl = new HashMap<String, URL>();
					mapDetailDlUrl.put(".skm", new URL(packageURLInfo.getMapURL()));
					mapDetailDlUrl.put(".txg", new URL(packageURLInfo.getTexturesURL()));
					mapDetailDlUrl.put(".ngi", new URL(packageURLInfo.getNgiFileURL()));
					mapDetailDlUrl.put(".ngi.dat", new URL(packageURLInfo.getNgiDatFileURL()));

					Log.i("DownloadSKMap", "- mapDetailDlUrl -\n" + mapDetailDlUrl.toString());
					int lenghtOfFile = 0;

					// This first pass opens each URL only to sum the content lengths into the
					// progress denominator. For files of 100, 200 and 700 bytes the total is 1000,
					// so 250 bytes read reports 25.
					Iterator it = mapDetailDlUrl.values().iterator();
					while (it.hasNext()) {
						URL url = (URL) it.next();
						connection = (HttpURLConnection) url.openConnection();
						connection.connect();
						lenghtOfFile += connection.getContentLength();
					}
					Log.i("DownloadSKMap", "total to download file szie " + lenghtOfFile);

					//creates the directory where to save the map
					String directory = MapActivity.this.downloadPath;
					File d = new File(directory);
					if (!d.exists()) {
						d.mkdirs();
					}
					long totalDownloadedSize = 0;
					Iterator it2 = mapDetailDlUrl.entrySet().iterator();
					while (it2.hasNext()) {
						Map.Entry pairs = (Map.Entry) it2.next();
						try {
							String fileSuffix = (String) pairs.getKey();
							URL url = (URL) pairs.getValue();

							Log.i("DownloadSKMap", "---> DOWNLOADING... " + url);
							connection = (HttpURLConnection) url.openConnection();
							connection.connect();

							inputStream = new BufferedInputStream(url.openStream(), 8192);

							// The file name is the package code plus the map key, so code ABC
							// gives ABC.skm, ABC.txg, ABC.ngi and ABC.ngi.dat in one folder.
							File outFile = new File(MapActivity.this.downloadPath + this.mapCode + fileSuffix);
							if (!isInsideFolder(d, outFile)) {
								throw new IOException("Map file outside download folder: " + outFile.getPath());
							}
							// false truncates any file left by an earlier download instead of
							// appending to it.
							outputStream = new FileOutputStream(outFile, false);
							byte[] data = new byte[8192];
							while (true) {
								int count = inputStream.read(data);
								if (count == -1) {
									break;
								}
								totalDownloadedSize += (long) count;
								// The byte count is a long and is multiplied before dividing, so
								// large packages do not overflow int.
								int progress = (int) ((totalDownloadedSize * 100) / ((long) lenghtOfFile));
								publishProgress(Integer.valueOf(progress));
								outputStream.write(data, 0, count);
							}
							Log.i("DownloadSKMap", "---> DOWNLOADED ABOVE URL ENDED... ");
						} catch (Exception e) {
							// a failed file download ends the task without clearing the old map folders
							e.printStackTrace();
							return null;
						}
						// Streams are set to null after closing so the finally block does not
						// close them a second time.
						outputStream.flush();
						outputStream.close();
						outputStream = null;
						inputStream.close();
						inputStream = null;
					}
					// Registration happens only after all four files were written without an
					// exception.
					SKPackageManager.getInstance().addOfflinePackage(MapActivity.this.downloadPath, this.mapCode);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (outputStream != null) {
							outputStream.close();
						}
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (IOException e2) {
						e2.printStackTrace();
					}
					if (connection != null) {
						connection.disconnect();
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// The path is built from the static language code and the city code, so it depends
				// on both being set before the task runs.
				File appFolder = new File(TravelDoorConstants.getAppStorageDirectory2() + "/" + MapActivity.language8 + "/" + MapActivity.this.cityCode);
				File androidMapFolder = new File(appFolder, "android_map");
				File mapRoutingFolder = new File(appFolder, "map_routing");
				AppUtils.deleteRecursive(androidMapFolder);
				AppUtils.deleteRecursive(mapRoutingFolder);
			} catch (Exception e3) {
				e3.printStackTrace();
			}
			return "";
		}

		protected void onPreExecute() {
			super.onPreExecute();
			this.progressDialog = new ProgressDialog(MapActivity.this);
			this.progressDialog.setTitle(AppUtils.getLocalizedString(MapActivity.this, "map_routing_download_", MapActivity.language8));
			this.progressDialog.setMessage(AppUtils.getLocalizedString(MapActivity.this, "general_download_progress_", MapActivity.language8));
			this.progressDialog.setProgress(0);
			this.progressDialog.setProgressNumberFormat(null);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
		}

		protected void onProgressUpdate(Integer... progress) {
			int progressD = progress[0].intValue();
			// A value of 100 or more switches the message to the unpacking text and pins the bar
			// at 100. Language "001" selects the _jp resources; any other value selects _en.
			if (progressD >= 100) {
				if (MapActivity.language8.equals("001")) {
					this.progressDialog.setMessage(MapActivity.this.getText(R.string.select_country_unzip_jp));
				} else {
					this.progressDialog.setMessage(MapActivity.this.getText(R.string.select_country_unzip_en));
				}
				this.progressDialog.setProgress(100);
			} else {
				if (MapActivity.language8.equals("001")) {
					this.progressDialog.setMessage(MapActivity.this.getText(R.string.general_download_progress_jp));
				} else {
					this.progressDialog.setMessage(MapActivity.this.getText(R.string.general_download_progress_en));
				}
				this.progressDialog.setProgress(progressD);
			}
			this.progressDialog.setMessage(AppUtils.getLocalizedString(MapActivity.this, "general_download_progress_", MapActivity.language8));
		}

		/**
		 * A null message comes only from a failed file download. Any other result centres the map
		 * on the fetched coordinate at zoom 12.
		 */
		protected void onPostExecute(String message) {
			this.progressDialog.dismiss();
			if (message != null) {

				MapActivity.this.isNavigating = true;
				MapActivity.this.mapView.centerMapOnPosition(AppUtils.parseCoordinate(this.mapCoordinate));
				MapActivity.this.mapView.setZoom(12f);

			}
			SKMaps.getInstance().setConnectivityMode((byte) 1);
		}
	}
	/**
	 * queryType 1 loads wifi stores and 2 loads bookmarked stores for categoryId. Any other value
	 * loads nothing and only returns the current annotationsById, which may be null.
	 */
	private class PinLoadTask extends AsyncTask<Integer, Integer, HashMap<Integer, SKAnnotation>> {
		private int queryType;

		public PinLoadTask(int queryType) {
			this.queryType = queryType;
		}

		protected HashMap<Integer, SKAnnotation> doInBackground(Integer... integers) {
			DatabaseHelper db = new DatabaseHelper(MapActivity.this.context);
			try {
				// Ratings are loaded lazily, once, before the first pin query that needs them.
				if (MapActivity.this.categoryIndexById == null) {
					MapActivity.this.loadStoreRatings();
				}
				if (this.queryType == 1) {
					LcoStoreDao lcoStoreDao = new LcoStoreDao(db.getDatabase());
					Cursor cursor = lcoStoreDao.queryWifiStores(1, MapActivity.this.categoryId);
					// An empty cursor creates no annotations but is still closed.
					if (cursor.moveToFirst()) {
						MapActivity.this.createCategoryAnnotations(CursorMapper.mapCursor(cursor));
					}
					cursor.close();
				} else if (this.queryType == 2) {
					Cursor cursor2 = new BookMarkDao(db.getDatabase()).findStoresByApplication(MapActivity.this.categoryId);
					if (cursor2.moveToFirst()) {
						try {
							MapActivity.this.createCategoryAnnotations(CursorMapper.mapCursor(cursor2));
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
					cursor2.close();
				}
			} catch (Exception e4) {
				e4.printStackTrace();
			} finally {
				try {
					db.closeDatabase();
				} catch (Exception e3) {
					e3.printStackTrace();
				}
			}
			return MapActivity.this.annotationsById;
		}

		protected void onPostExecute(HashMap<Integer, SKAnnotation> result) {
			MapActivity.this.addAnnotations(result);
			MapActivity.this.showRemovePinGuide();
		}
	}

	/**
	 * Expects two parameters: integers[0] is the category id and integers[1] the mode. Only mode 1
	 * builds grouped pins and adds anything to the map.
	 */
	private class PinRefreshTask extends AsyncTask<Integer, Integer, HashMap<Integer, SKAnnotation>> {
		int mode = 1;

		protected HashMap<Integer, SKAnnotation> doInBackground(Integer... integers) {
			int categoryId = integers[0];
			this.mode = integers[1];
			DatabaseHelper db = null;
			try {
				db = new DatabaseHelper(MapActivity.this.context);
				int resId = MapActivity.this.pinResourceFor(categoryId);
				StoreDao2 dao = new StoreDao2(db.getDatabase());
				Cursor cursor = dao.getStoresByCategory(categoryId);
				ArrayList<Store2> stores = CursorMapper.mapCursor(cursor);
				cursor.close();
				// One shared annotation view, showing the category's pin image, is used for every
				// single-store pin in this run.
				MapActivity.this.pinAnnotationView = new SKAnnotationView();
				LayoutInflater mInflater = (LayoutInflater) MapActivity.this.getSystemService("layout_inflater");
				MapActivity.this.categoryPinLayout = (RelativeLayout) mInflater.inflate(R.layout.pin_category_view, null, false);
				MapActivity.this.pinCategoryImage = (ImageView) MapActivity.this.categoryPinLayout.findViewById(R.id.pin_category_image);
				MapActivity.this.pinCategoryImage.setImageResource(resId);
				MapActivity.this.pinAnnotationView.setView(MapActivity.this.categoryPinLayout);
				// These maps are created once and never cleared here, so entries from earlier runs
				// stay and keep grouping with new stores.
				if (MapActivity.this.annotationsById == null) {
					MapActivity.this.annotationsById = new HashMap();
				}
				if (MapActivity.this.categoryMarkerAnnotations == null) {
					MapActivity.this.categoryMarkerAnnotations = new HashMap();
				}
				if (MapActivity.this.categoryStores == null) {
					MapActivity.this.categoryStores = new HashMap();
				}
				if (MapActivity.this.annotationIdByCoord == null) {
					MapActivity.this.annotationIdByCoord = new HashMap();
				}
				if (MapActivity.this.categoryNameByKey == null) {
					MapActivity.this.categoryNameByKey = new HashMap();
				}
				if (MapActivity.this.categoryNames == null) {
					MapActivity.this.categoryNames = new HashMap();
				}
				// stores sharing a coordinate are collected as a comma-separated id list instead of single pins
				for (int k = 0; k < stores.size(); k++) {
					Store2 store = (Store2) stores.get(k);
					int storeId = store.getStoreId();
					String coordinate = store.getCoordinate();
					// The coordinate is "a:b", and the second part is passed to SKCoordinate
					// first.
					String[] latLng = coordinate.split(":");
					if (MapActivity.this.categoryNameByKey.containsKey(coordinate)) {
						MapActivity.this.categoryNameByKey.put(coordinate, ((String) MapActivity.this.categoryNameByKey.get(coordinate)) + "," + storeId);
					} else if (MapActivity.this.annotationIdByCoord.containsKey(coordinate)) {
						int firstId = ((Integer) MapActivity.this.annotationIdByCoord.get(coordinate)).intValue();
						MapActivity.this.categoryNameByKey.put(coordinate, firstId + "," + storeId);
						MapActivity.this.annotationsById.remove(Integer.valueOf(firstId));
						MapActivity.this.annotationIdByCoord.remove(coordinate);
					} else {
						MapActivity.this.annotationIdByCoord.put(coordinate, Integer.valueOf(storeId));
						MapActivity.this.annotationsById.put(Integer.valueOf(storeId), MapActivity.this.createPin(new SKCoordinate(Double.parseDouble(latLng[1]), Double.parseDouble(latLng[0])), storeId, MapActivity.this.pinAnnotationView));
					}
					MapActivity.this.categoryStores.put(Integer.valueOf(storeId), store);
				}
				if (this.mode == 1) {
					for (Map.Entry<String, String> entry : MapActivity.this.categoryNameByKey.entrySet()) {
						SKCoordinate coord = AppUtils.parseCoordinate((String) entry.getKey());
						MapActivity.this.createMultiPin(coord, (String) entry.getValue());
					}
				}
				// The result is taken before closing the database; every path, including a
				// rethrown Throwable, closes it.
				HashMap<Integer, SKAnnotation> hashMap = MapActivity.this.annotationsById;
				if (db != null) {
					try {
						db.closeDatabase();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return hashMap;
			} catch (Exception e2) {
				e2.printStackTrace();
				if (db != null) {
					try {
						db.closeDatabase();
					} catch (Exception e3) {
						e3.printStackTrace();
					}
				}
				return null;
			} catch (Throwable th) {
				if (db != null) {
					try {
						db.closeDatabase();
					} catch (Exception e32) {
						e32.printStackTrace();
					}
				}
				throw th;
			}
		}

		protected void onPostExecute(HashMap<Integer, SKAnnotation> result) {
			if (this.mode == 1) {
				// The dialog stays up for 10 ms per added annotation: 30 pins plus 4 grouped pins
				// give 340 ms.
				int delay = 0;
				if (result != null) {
					delay = result.size() * 10;
				}
				MapActivity.this.addAnnotations(result);
				if (MapActivity.this.categoryMarkerAnnotations != null && MapActivity.this.categoryMarkerAnnotations.size() > 0) {
					MapActivity.this.addAnnotations(MapActivity.this.categoryMarkerAnnotations);
					delay += MapActivity.this.categoryMarkerAnnotations.size() * 10;
				}
				new Timer().schedule(new TimerTask() {
					public void run() {
						try {
							// This runs on the Timer thread. If the dialog was already cleared,
							// the resulting exception is caught and only logged.
							MapActivity.this.loadingDialog.dismiss();
							MapActivity.this.loadingDialog = null;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, (long) delay);
			}
		}

		protected void onPreExecute() {
			// An existing dialog is reused, so overlapping refreshes share one dialog, and the
			// first timer to fire dismisses it.
			if (MapActivity.this.loadingDialog == null) {
				MapActivity.this.loadingDialog = new ProgressDialog(MapActivity.this.context);
				MapActivity.this.loadingDialog.setMessage(AppUtils.getLocalizedString(MapActivity.this.context, "general_loading_", MapActivity.this.app23.getCodePreference("lan")) + "...");
				MapActivity.this.loadingDialog.show();
			}
		}
	}
}
