package com.draledor.traveldoor;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.draledor.island.R;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.LcoStoreDao;
import com.draledor.traveldoor.bean.CategoryBean;
import com.draledor.traveldoor.bean.NearbyStoreBean;
import com.draledor.traveldoor.bean.MapItem;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.filter.PopupMenu.OnItemSelectedListener;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKAnnotationView;
import com.skobbler.ngx.map.SKBoundingBox;
import com.skobbler.ngx.map.SKMapSurfaceListener;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKScreenPoint;
import com.skobbler.ngx.navigation.SKNavigationListener;
import com.skobbler.ngx.positioner.SKCurrentPositionListener;
import com.skobbler.ngx.routing.SKRouteListener;
import com.skobbler.ngx.versioning.SKMapUpdateListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class MapActivity extends SlideMenuTabActivity implements SensorEventListener, OnItemSelectedListener, SKMapSurfaceListener, SKNavigationListener, SKCurrentPositionListener, SKRouteListener, SKMapUpdateListener {

	private static String TAG = MapActivity.class.getName();

	private View overlayView;
	private ListView groupListView;
	private ProgressBar groupListLoading;
	private SKAnnotationView annotationView;

	private SKMapSurfaceView mapView;

	private RelativeLayout popupLayout;
	private int annotationOffset;
	private String cityCode;
	private static String language8;

	private SKAnnotation annotation;
	private ArrayList<SKAnnotation> annotations;

	ArrayList<NearbyStoreBean> nearbyStores;
	private HashMap<Integer, String> storeNames;
	private RelativeLayout nearbyPanel;
	private RelativeLayout lowerPanel;
	private LinearLayout nearbyLayout;
	private boolean nearbyMode;
	private float nearbyPopupHeight;
	private String lastLocationString;
	private boolean loading;

	private ArrayList<MapItem> multiStoreItems;
	private MultiStoreAdapter multiStoreAdapter;
	private DataApplication app23;
	private int categoryId2;

	String[] categories;
	String[] categoryLabels;
	int[] bubbleBounds;
	int[] arrowBounds;

	public HashMap<Integer, CategoryBean> categoryMap;
	public ArrayList<CategoryBean> storeList;
	
	String downloadPath = TravelDoorConstants.getMapResDirectory() + "downloadeds/";
	private Button button;
	private ImageView guideImageB;
	private Intent intent;
	private Context context;

	public class NearbyStoreLoadTask extends AsyncTask<String, String, String> {

		boolean showPins = false;
		double originLat = 0.0;
		double originLng = 0.0;
		double maxLat, maxLng, minLat, minLng;

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Runs on the thread that creates the task, before doInBackground. The box starts as the
		 * single origin point, so it always contains the origin even when no store is found.
		 */
		private NearbyStoreLoadTask(final double centerLat, final double centerLng, boolean showP) {
			Log.d(TAG, "GenearateNearbyStore()");
			originLat = centerLat;
			originLng = centerLng;
			showPins = showP;
			if (annotations == null) {
				annotations = new ArrayList<SKAnnotation>();
			}
			createPinView();
			minLat = originLat;
			minLng = originLng;
			maxLat = originLat;
			maxLng = originLng;
			lastLocationString = originLat + ":" + originLng;
		}

		public SKAnnotation createStoreAnnotation(int id, SKCoordinate coordinate){
			// Store pins get ids of 110000 plus the store id, so store 42 becomes annotation
			// 110042; code that looks pins up by id must subtract the same offset.
			annotation = new SKAnnotation(110000 + id);
			annotation.setLocation(coordinate);
			annotation.setMininumZoomLevel(2);
			annotation.setOffset(new SKScreenPoint(0, annotationOffset / 2));
			annotation.setAnnotationView(annotationView);
			return annotation;
		}

		protected String loadNearbyStores(String... arg0) {
			Log.d(TAG, "GenearateNearbyStore doInBackground()");

			// A list that is already there is reused only when pins are to be shown; in every
			// other case the stores are queried again from the database.
			if (nearbyStores != null && showPins && nearbyStores.size() > 0) {
				for (int i = 0; i < nearbyStores.size(); i++) {
					final NearbyStoreBean store = nearbyStores.get(i);
					String storeLoc = store.e();
					// The location must have the form "lat:lng"; the latitude comes before the
					// colon.
					double lat2 = Double.parseDouble(storeLoc.split(":")[0]);
					double lng2 = Double.parseDouble(storeLoc.split(":")[1]);
					if (lat2 < minLat)
						minLat = lat2;
					if (lng2 < minLng)
						minLng = lng2;
					if (lat2 > maxLat)
						maxLat = lat2;
					if (lng2 > maxLng)
						maxLng = lng2;
					// Keyed by store id, so a repeated id keeps the last name.
					storeNames.put(store.a(), store.b());
				}

				Log.i("Nearby Store", "get map position from exiting info");
			} else {
				nearbyStores = new ArrayList<NearbyStoreBean>();

				DatabaseHelper dbHelper = null;
				try {
					dbHelper = new DatabaseHelper(context);
					LcoStoreDao lcoStoreDao = new LcoStoreDao(dbHelper.getDatabase());

					Cursor messageCursor = lcoStoreDao.queryNearbyMessages(categoryId2);
					Log.i(TAG, "total cursor " + messageCursor.getCount());

					if (messageCursor.moveToFirst()) {
						String currentDate = "";
						// The date is set only in nearby mode without pins; otherwise every bean
						// gets an empty date.
						if (nearbyMode && !showPins) {
							currentDate = AppUtils.getFormattedTime(true);
						}
						do {

							String locationTypes = messageCursor.getString(3);
							// Keeps only the first of several comma-separated location types.
							if (locationTypes.contains(",")) {
								locationTypes = locationTypes.split(",")[0];
							}
							final String storeLoc = messageCursor.getString(4);
							if (storeLoc.length() > 0) {
								try {
									double lat2 = Double.parseDouble(storeLoc.split(":")[0]);
									double lng2 = Double.parseDouble(storeLoc.split(":")[1]);
									double dist = AppUtils.getDistanceKm(originLat, originLng, lat2, lng2);
									// Only rows closer than 0.10, in the unit getDistanceKm
									// returns, are kept, and only those widen the bounding box.
									if (dist < 0.10) {
										final NearbyStoreBean storeToAdd = new NearbyStoreBean(messageCursor.getInt(0), messageCursor.getString(1), messageCursor.getString(2), locationTypes,
												storeLoc, dist + "", (float) 0.0, "map", currentDate);
										nearbyStores.add(storeToAdd);
										storeNames.put(messageCursor.getInt(0), messageCursor.getString(1));
										if (lat2 < minLat)
											minLat = lat2;
										if (lng2 < minLng)
											minLng = lng2;
										if (lat2 > maxLat)
											maxLat = lat2;
										if (lng2 > maxLng)
											maxLng = lng2;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} while (messageCursor.moveToNext());
					}
					
					Log.i(TAG, "total added to list " + nearbyStores.size());

					messageCursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Close database
					if (dbHelper != null){
						dbHelper.closeDatabase();
					}
				}
				// Only a freshly queried list is sorted; a reused list keeps its order.
				Collections.sort(nearbyStores, new NearbyStoreComparator());
			}
			return "";
		}

		public class NearbyStoreComparator implements Comparator {
			@Override
			public int compare(Object o1, Object o2) {
				return compareStores((NearbyStoreBean) o1, (NearbyStoreBean) o2);
			}

			public int compareStores(NearbyStoreBean i1, NearbyStoreBean i2) {
				// Orders by f() and breaks ties by b().
				if (i1.f().compareTo(i2.f()) != 0)
					return i1.f().compareTo(i2.f());
				else {
					return i1.b().compareTo(i2.b());
				}
			}
		}

		protected void showNearbyStores(String result) {
			// Clears the views and pins of an earlier run, so running again does not duplicate
			// them.
			if (nearbyLayout.getChildCount() > 0) {
				nearbyLayout.removeAllViews();
			}
			if (annotations.size() > 0) {
				clearListAnnotations(true);
			}
			lastLocationString = originLat + ":" + originLng;

			Log.i(TAG, "nearbyStoreList.size(): " + nearbyStores.size());
			for (int i = 0; i < nearbyStores.size(); i++) {
				LayoutInflater inflater = LayoutInflater.from(getBaseContext());
				View view = inflater.inflate(R.layout.nearby_store_map_item, null);
				final NearbyStoreBean store = nearbyStores.get(i);
				final int storeId = store.a();
				TextView name = ((TextView) view.findViewById(R.id.nearby_map_item_name));
				name.setText(store.b());

				// Populate Icons
				try {
					File image = new File(new TravelDoorConstants().getStoreDirectory(cityCode, language8) + store.d());
					if (image.exists()) {
						final Bitmap img2 = AppUtils.decodeScaledFile(image.getAbsolutePath(), 350, 350);
						ImageView mv = ((ImageView) view.findViewById(R.id.nearby_map_item_image));
						mv.setImageBitmap(img2);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Inserting at index i keeps the panel in the same order as nearbyStores.
				nearbyLayout.addView(view, i);

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = createIntent(StoreWithMapActivity.class);
						intent.putExtra("LCO_Store_id", storeId);
						intent.putExtra("map_to_detail", "map_to_detail");
						intent.putExtra("StoreClickTime", AppUtils.getFormattedTime(true));
						// The detail screen gets the whole current list, and finish() removes this
						// screen from the back stack.
						intent.putParcelableArrayListExtra("nearbyStores", nearbyStores);
						startActivity(intent);
						finish();
					}
				});

				try {
					SKCoordinate coordinate = AppUtils.parseCoordinate(store.e());
					SKAnnotation nearbyAnnotation = createStoreAnnotation(storeId, coordinate);
					// Every pin is recorded in annotations, even when it is not drawn, so
					// clearListAnnotations can remove it later.
					annotations.add(nearbyAnnotation);
					if (nearbyMode || showPins) {
						Log.i("test", "Add pin for store " + store.b());
						mapView.addAnnotation(nearbyAnnotation, SKAnimationSettings.ANIMATION_NONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			loading = false;
			// With no stores both panels are hidden; when leaving nearby mode, the lower panel
			// slides down by nearbyPopupHeight over 300 ms.
			if (nearbyStores.size() == 0) {
				nearbyPanel.setVisibility(View.GONE);
				lowerPanel.setVisibility(View.GONE);
				if (nearbyMode) {
					nearbyMode = false;
					ArrayList<Object> animations = new ArrayList<Object>();
					ObjectAnimator nearbyAnimation = ObjectAnimator.ofFloat(nearbyPanel, "translationY", new float[] { 0.0f });
					ObjectAnimator lowerAnimation = ObjectAnimator.ofFloat(lowerPanel, "translationY", new float[] { 0.0f, nearbyPopupHeight });
					animations.add(nearbyAnimation);
					animations.add(lowerAnimation);
					ObjectAnimator[] animationArray = animations.toArray(new ObjectAnimator[animations.size()]);
					AnimatorSet animatorSet = new AnimatorSet();
					animatorSet.playTogether(animationArray);
					animatorSet.setDuration(300);
					animatorSet.start();
				}

			} else {
				nearbyPanel.setVisibility(View.VISIBLE);
				if (nearbyMode || showPins) {
					// Moves the southern edge down by half the latitude span, so the pins fill
					// only the upper two thirds of the box; with minLat 10 and maxLat 12, latDiff
					// is 1 and minLat becomes 9. This changes the task's field, so it must run
					// only once per task.
					double latDiff = (maxLat - minLat) / 2.0;
					minLat = minLat - latDiff;
					SKBoundingBox boundingBox = new SKBoundingBox(minLat, minLng, maxLat, maxLng);

					// Pin mode slides the nearby panel up by nearbyPopupHeight and sets
					// nearbyMode. The bounding box is fitted only in the other branch.
					if (showPins) {
						nearbyMode = true;
						ArrayList<Object> animations = new ArrayList<Object>();
						ObjectAnimator nearbyAnimation = ObjectAnimator.ofFloat(nearbyPanel, "translationY", new float[] { -nearbyPopupHeight });
						ObjectAnimator lowerAnimation = ObjectAnimator.ofFloat(lowerPanel, "translationY", new float[] { nearbyPopupHeight, 0.0f });
						animations.add(nearbyAnimation);
						animations.add(lowerAnimation);
						lowerPanel.setVisibility(View.VISIBLE);
						ObjectAnimator[] animationArray = animations.toArray(new ObjectAnimator[animations.size()]);
						AnimatorSet animatorSet = new AnimatorSet();
						animatorSet.playTogether(animationArray);
						animatorSet.setDuration(300);
						animatorSet.start();
					} else {
						mapView.fitRealReachInView(boundingBox, true, 500);
					}

				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			return loadNearbyStores(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showNearbyStores(result);
		}
	}

	/**
	 * Needs the category as the first parameter and returns the stores sorted by rating, highest
	 * first.
	 */
	private class StoreListLoadTask extends AsyncTask<String, String, ArrayList<MapItem>> {
		protected ArrayList<MapItem> loadStoreList(String... arg0) {
			String category = arg0[0];
			ArrayList<MapItem> itemList = new ArrayList<MapItem>();
			DatabaseHelper dbHelper = null;
			try {
				dbHelper = new DatabaseHelper(context);
				LcoStoreDao lcoStoreDao = new LcoStoreDao(dbHelper.getDatabase());
				Cursor storeCursor = lcoStoreDao.queryStoreRatings(category);
				if (storeCursor.moveToFirst()) {
					do {
						try {
							// A bad row is skipped without ending the loop.
							itemList.add(new MapItem(storeCursor.getInt(0),storeCursor.getString(1), storeCursor.getFloat(2), storeCursor.getInt(3), storeCursor.getInt(4)));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} while (storeCursor.moveToNext());
				}

				storeCursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Close database
				if (dbHelper != null){
					dbHelper.closeDatabase();
				}
			}
			Collections.sort(itemList, new RatingComparator());
			return itemList;
		}

		public class RatingComparator implements Comparator {
			@Override
			public int compare(Object o1, Object o2) {
				return compareRatings((MapItem) o1, (MapItem) o2);
			}

			public int compareRatings(MapItem i1, MapItem i2) {
				// descending sort
				return i2.c().compareTo(i1.c());
			}
		}

		protected void showStoreList(ArrayList<MapItem> result) {
			// An empty result hides both the list and the loading indicator and keeps the old
			// items.
			if (result.size() > 0) {
				multiStoreItems = result;
				multiStoreAdapter = new MultiStoreAdapter(multiStoreItems);
				groupListView.setAdapter(multiStoreAdapter);
				groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
						Intent intent = createIntent(StoreWithMapActivity.class);
						// Reads multiStoreItems when the click happens, so a later load changes
						// which store a position opens.
						intent.putExtra("LCO_Store_id", multiStoreItems.get(position).a());
						intent.putExtra("map_to_detail", "map_to_detail");
						startActivity(intent);
					}
				});
				multiStoreAdapter.notifyDataSetChanged();
				groupListView.setVisibility(View.VISIBLE);
				groupListLoading.setVisibility(View.GONE);
			} else {
				groupListView.setVisibility(View.GONE);
				groupListLoading.setVisibility(View.GONE);
			}
		}

		@Override
		protected ArrayList<MapItem> doInBackground(String... params) {
			return loadStoreList(params);
		}

		@Override
		protected void onPostExecute(ArrayList<MapItem> result) {
			showStoreList(result);
		}
	}

	/**
	 * Rows use the view-holder pattern: a recycled convertView keeps its holder in the tag and
	 * only its contents are rebound.
	 */
	public class MultiStoreAdapter extends ArrayAdapter<MapItem> {
		private List<MapItem> items;

		public MultiStoreAdapter(List<MapItem> storeList) {
			super(context, R.layout.map_multistore_item, storeList);
			items = storeList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// assign the view we are converting to a local variable
			View v = convertView;

			StoreItemHolder holder;

			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.map_multistore_item, parent, false);
				holder = new StoreItemHolder();
				holder.categoryIcon = ((ImageView) v.findViewById(R.id.multistore_category));
				holder.nameText = ((TextView) v.findViewById(R.id.multistore_name));
				holder.ratingBar = ((RatingBar) v.findViewById(R.id.multistore_rating));
				v.setTag(holder);
			} else {
				holder = (StoreItemHolder) v.getTag();
			}

			MapItem store = items.get(position);

			// icon for the store's category
			final int iconId = getCategoryDrawable(store.d(), store.e());
			holder.categoryIcon.setImageResource(iconId);
			holder.nameText.setText(store.b());
			holder.ratingBar.setRating(store.c());

			return v;
		}
	}

	static class StoreItemHolder {
		public ImageView categoryIcon;
		public TextView nameText;
		public RatingBar ratingBar;
	}
}
