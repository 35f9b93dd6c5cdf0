package com.draledor.traveldoor;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.location.LocationManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.draledor.island.R;
import com.draledor.traveldoor.bean.CategoryBean;
import com.draledor.traveldoor.bean.NearbyStoreBean;
import com.draledor.traveldoor.bean.Store2;
import com.draledor.traveldoor.database.CategoryDao;
import com.draledor.traveldoor.database.CommentDao;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.filter.MenuItem2;
import com.draledor.traveldoor.filter.PopupMenu;
import com.draledor.traveldoor.utils.AppUtils;
import com.draledor.traveldoor.utils.CursorMapper;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;
import com.skobbler.ngx.SKCategories;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.map.SKAnimationSettings;
import com.skobbler.ngx.map.SKAnnotation;
import com.skobbler.ngx.map.SKAnnotationView;
import com.skobbler.ngx.map.SKCalloutView;
import com.skobbler.ngx.map.SKMapSettings;
import com.skobbler.ngx.map.SKMapSurfaceListener;
import com.skobbler.ngx.map.SKMapSurfaceView;
import com.skobbler.ngx.map.SKScreenPoint;
import com.skobbler.ngx.navigation.SKNavigationListener;
import com.skobbler.ngx.navigation.SKNavigationManager;
import com.skobbler.ngx.positioner.SKCurrentPositionListener;
import com.skobbler.ngx.routing.SKRouteListener;
import com.skobbler.ngx.routing.SKRouteManager;
import com.skobbler.ngx.search.SKNearbySearchSettings;
import com.skobbler.ngx.search.SKSearchListener;
import com.skobbler.ngx.search.SKSearchManager;
import com.skobbler.ngx.search.SKSearchResult;
import com.skobbler.ngx.search.SKSearchStatus;
import com.skobbler.ngx.versioning.SKMapUpdateListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MapActivity extends BaseActivity implements SensorEventListener, PopupMenu.OnItemSelectedListener,
		SKMapSurfaceListener, SKNavigationListener, SKCurrentPositionListener, SKRouteListener, SKMapUpdateListener {

	private static String language8;
	private static String TAG = MapActivity.class.getName();
	private TextView headerTitle;
	private ImageView compassView;
	private ImageView categoryButton;
	private RelativeLayout guideRow;
	private ImageView headerIcon;
	private TextView headerSubtitle;
	private ImageView calloutIcon;
	private Button naviButton;
	private RelativeLayout categoryPinLayout;
	private ImageView pinCategoryImage;
	private SKAnnotationView annotationView;
	private ArrayList<SKAnnotation> annotationList;
	private ArrayList<String> annotationCoordinates;
	private SKCalloutView calloutView;
	private View calloutContainer;
	private ArrayList<SKAnnotation> routeAnnotations;
	private LocationManager locationManager;
	String[] menuLabels;
	private View categoryPopup;
	private RelativeLayout bottomBarLayout;
	private TextView calloutTitle;
	private RatingBar calloutRating;
	private LinearLayout bottomActionLayout;
	private float popupOffset;
	private SKAnnotation selectedAnnotation;
	private int selectedId;
	private ArrayList<String> routeCoordinateStrings;
	private HashMap<Integer, SKAnnotation> annotationsById;
	private HashMap<Integer, Store2> categoryStores;
	private HashMap<String, Integer> annotationIdByCoord;
	private HashMap<String, String> categoryNameByKey;
	private HashMap<Integer, SKAnnotation> categoryMarkerAnnotations;
	private HashMap<Integer, String> categoryNames;
	private SKScreenPoint screenCenterPoint;
	private int groupListMaxHeight;
	private int groupListItemHeight;
	private View groupPopup;
	private RelativeLayout bottomBar;
	private ProgressBar groupTitleLoading;
	private TextView groupTitleText;
	private RelativeLayout groupListLayout;
	private ProgressBar groupListLoading;
	private ListView groupListView;
	String[] menuKeys;
	int[] menuIds;
	int[] menuImages;
	public HashMap<Integer, CategoryBean> categoryMap;
	public ArrayList<CategoryBean> storeList;
	public ArrayList<CategoryBean> subCategoryList;
	public HashMap<Integer, Integer> categoryIndexById;
	ArrayList<NearbyStoreBean> nearbyStores;
	private Context context;
	private DataApplication app;
	private int categoryId2;
	private String cityCode;
	private Intent startIntent;
	private SKMapSurfaceView mapView;
	private ImageView backButton;
	String downloadPath = TravelDoorConstants.getMapResDirectory() + "downloadeds/";
	private boolean cameFromStore = false;
	private String fromStoreName = "";
	private int fromStoreId = 0;
	private float fromStoreRating = 0.0f;
	private int categoryId = 0;
	private boolean isSmallPin;
	private int routeMode;
	private int nextRouteLocation;
	private int lastDisplayCategory;
	private boolean pendingRestore;
	private boolean naviActive;
	private HashMap<Integer, String> storeNames;

	public void showDialog(DialogFragment dialogFragment) {
		FragmentTransaction fragmentTransaction;
		fragmentTransaction = getFragmentManager().beginTransaction();

		// Any fragment already tagged "dialog" is removed in the same transaction, so only one is
		// shown. The back-stack entry lets Back dismiss it.
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			fragmentTransaction.remove(prev);
		}
		fragmentTransaction.addToBackStack("dialog");

		// Create and show the dialog.
		dialogFragment.show(fragmentTransaction, "dialog");
	}

	/**
	 * 装载分类结果
	 */
	public void loadCategories(Context context) {
		DatabaseHelper db = null;
		try {
			db = new DatabaseHelper(context);
			ArrayList<CategoryBean> categoryList = null;
			try {// 将数据库中的分类装入到集合中
				CategoryDao categoryDao = new CategoryDao(db.getDatabase());
				Cursor myCursor = categoryDao.findRootByApplication(categoryId2);
				categoryList = CursorMapper.toCategoryList(myCursor);

				myCursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.closeDatabase();
			}
			// 将集合装入到Map中<分类Id,分类Bean>
			this.categoryMap = new HashMap<>();
			this.storeList = new ArrayList<>();

			if (categoryList != null) {
				int list_len = categoryList.size();

				Log.i("getParentCategoryInfo", ">> Creating categoryIdOrderHashMap<Integer, Integer> << ");
				for (int c_n = 0; c_n < list_len; c_n++) {// 遍历所有分类结果，存入到map中
					CategoryBean category = categoryList.get(c_n);
					// A duplicate id overwrites the map entry, but storeList keeps both beans.
					categoryMap.put(category.id, category);
					storeList.add(category);
					Log.i("getParentCategoryInfo",
							" < " + category.id + " (" + category.name + "), " + c_n + " >");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				try {
					db.closeDatabase();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onItemSelected(MenuItem2 menuItem) {

		categoryButton.setBackgroundResource(R.drawable.mcategory_white);
		setMenuLocked(true);

		int n = menuItem.getItemId();// 获取菜单项的ID-- 对应着CategoryId

		// All per-selection lookup maps are replaced with empty ones before any load task starts.
		annotationsById = new HashMap<Integer, SKAnnotation>();
		categoryMarkerAnnotations = new HashMap<Integer, SKAnnotation>();
		this.categoryStores = new HashMap<Integer, Store2>();
		this.annotationIdByCoord = new HashMap<String, Integer>();
		categoryNameByKey = new HashMap<String, String>();
		categoryNames = new HashMap<Integer, String>();
		this.lastDisplayCategory = n;

		// Known category ids refresh pins with arguments (id, 1), and ids 1 and 2 load pins
		// directly. Any other id starts the store tasks and resets lastDisplayCategory to 0.
		if (categoryMap.containsKey(n)) {// 已装载的分类
			new PinRefreshTask().execute(new Integer[] { n, 1 });
		} else if (n == 1) {
			PinLoadTask myPinsTask = new PinLoadTask(1);
			myPinsTask.execute(new Integer[0]);
		} else if (n == 2) {
			PinLoadTask myPinsTask = new PinLoadTask(2);
			myPinsTask.execute(new Integer[0]);
		} else {
			startStoreTasks();
			this.lastDisplayCategory = 0;
		}

	}

	public void addAnnotations(HashMap<Integer, SKAnnotation> hashMap) {
		if (hashMap != null) {
			for (SKAnnotation localSKAnnotation : hashMap.values()) {
				mapView.addAnnotation(localSKAnnotation, SKAnimationSettings.ANIMATION_POP_OUT);
			}
		}
	}

	/**
	 * Here 8 is View.GONE and 0 is View.VISIBLE. Navigation is stopped after the UI is reset. When
	 * the route is kept, its guide row and icon are shown again.
	 */
	public void stopNavigationMode(boolean toClearRoute) {
		this.naviActive = false;
		this.mapView.getMapSettings().setMapDisplayMode(SKMapSettings.SKMapDisplayMode.MODE_2D);
		this.naviButton.setVisibility(8);
		this.naviButton.setKeepScreenOn(false);
		this.naviButton.setOnClickListener(null);
		this.compassView.setVisibility(0);
		this.categoryButton.setVisibility(0);
		SKNavigationManager.getInstance().stopNavigation();
		// clear the route if requested
		if (toClearRoute)
			clearRoute();
		else {
			this.calloutIcon.setVisibility(0);
			this.guideRow.setVisibility(0);
		}
	}

	/**
	 * This returns true only when the coordinate became the end of a route that had just a start
	 * pin. Otherwise a free pin is added and false is returned.
	 */
	protected boolean addPinAt(SKCoordinate paramSKCoordinate, Boolean hasToCenterString) {
		SKAnnotation localObject2;
		SKCoordinate localObject1;
		if ((this.nextRouteLocation == 1) && (this.routeAnnotations != null)
				&& (this.routeAnnotations.size() == 1)) {
			localObject1 = ((SKAnnotation) this.routeAnnotations.get(0)).getLocation();
			if (this.isSmallPin) {
				localObject2 = createCategoryPin(paramSKCoordinate, R.drawable.pin_small_drop, 0);
				this.routeAnnotations.add(localObject2);
				this.mapView.addAnnotation(localObject2, SKAnimationSettings.ANIMATION_NONE);
			} else {
				localObject2 = createCategoryPin(paramSKCoordinate, R.drawable.map_drop_pin, 0);
				this.routeAnnotations.add(localObject2);
				this.mapView.addAnnotation(localObject2, SKAnimationSettings.ANIMATION_NONE);
			}
			calculateRoute(routeMode, localObject1, paramSKCoordinate);
			return true;
		}

		// annotationList and annotationCoordinates are created together and filled in the same
		// order, so their indexes match.
		if (this.annotationList == null) {
			this.annotationList = new ArrayList<SKAnnotation>();
			this.annotationCoordinates = new ArrayList<String>();
		}
		// This rebuilds annotationView and pinCategoryImage for the current pin size before the
		// new annotation is made.
		createPinView();
		SKAnnotation annotation = createAnnotation(paramSKCoordinate);
		this.annotationCoordinates.add(paramSKCoordinate.toString());
		this.annotationList.add(annotation);
		if (hasToCenterString.booleanValue()) {
			this.mapView.centerMapOnPosition(paramSKCoordinate);
		}

		this.mapView.addAnnotation(annotation, SKAnimationSettings.ANIMATION_POP_OUT);
		showRemovePinGuide();
		return false;
	}

	public SKCoordinate showNetworkAlert() {
		// This requires an annotation to have been selected, since it reads selectedAnnotation's
		// location.
		SKCoordinate coord = this.selectedAnnotation.getLocation();
		return coord;
	}

	public void vibrateAndToast(int resourcesId) {
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// The vibration lasts 100 ms.
		vibrator.vibrate(100);

		Toast.makeText(this, resourcesId, Toast.LENGTH_SHORT).show();

	}

	/**
	 * This picks the drawable for the pin with selectedId. Ids from 100000 to 300000 use the drop
	 * pin sized by isSmallPin. The store-entry pin uses categoryId's colour. Any other id must be
	 * a key in categoryStores.
	 */
	public int toggleFacebookLogin() {
		int resourceId = 0;
		// 收藏和公共场所的标点
		if (selectedId >= 100000 && selectedId <= 300000) {
			if (isSmallPin) {
				resourceId = R.drawable.pin_small_drop;
				return resourceId;
			}
			resourceId = R.drawable.map_drop_pin;
			return resourceId;

			// 从店铺进入时该店铺的标点
		} else if (this.cameFromStore && selectedId == fromStoreId + 300000)
			resourceId = getCategoryColor(categoryId);
		// 分类店铺的标点
		else
			resourceId = getCategoryColor(categoryStores.get(selectedId).getCategoryId());
		return resourceId;
	}

	public void showSelectedPin() {
		// Merged pins pass the number of stores they hold; all others pass 1.
		if (selectedId > 400000) {
			routeWithLocationCheck(0, R.drawable.pin_multiple, showNetworkAlert(),
					categoryNames.get(selectedId).split(",").length);
		} else
			routeWithLocationCheck(0, toggleFacebookLogin(), showNetworkAlert(), 1);

	}

	public void openStoreDetail() {
		Intent intent;
		intent = createIntent(StoreWithMapActivity.class);
		// Pin ids encode the store id by range, and the checks run from the highest range down so
		// they never overlap. For example, 300042 opens store 42, 110037 opens store 37, and ids
		// at or below 110000 are passed unchanged.
		if (selectedId > 300000)
			intent.putExtra("LCO_Store_id", selectedId - 300000);
		else if (selectedId > 110000 && selectedId <= 300000) {
			intent.putExtra("LCO_Store_id", selectedId - 110000);
			intent.putExtra("StoreClickTime", AppUtils.getFormattedTime(true));
			intent.putParcelableArrayListExtra("nearbyStores", nearbyStores);
		} else
			intent.putExtra("LCO_Store_id", selectedId);
		intent.putExtra("map_to_detail", "map_to_detail");
		startActivity(intent);
	}

	public void openAddFavorite() {
		SKCoordinate coord = this.showNetworkAlert();
		Intent intent = createIntent(AddFavoriteSpotActivity.class);
		// The point is passed as "latitude:longitude" in a single string.
		intent.putExtra("geoPoint", coord.getLatitude()+":"+coord.getLongitude());
		startActivity(intent);

	}

	public void createPinView() {
		// A new layout is inflated on each call, so every pin gets its own view.
		this.categoryPinLayout = ((RelativeLayout) ((LayoutInflater) getSystemService("layout_inflater"))
				.inflate(R.layout.pin_category_view, null, false));
		this.pinCategoryImage = ((ImageView) this.categoryPinLayout.findViewById(R.id.pin_category_image));
		this.annotationView = new SKAnnotationView();
		if (this.isSmallPin)
			this.pinCategoryImage.setImageResource(R.drawable.pin_small_drop);
		else
			this.pinCategoryImage.setImageResource(R.drawable.map_drop_pin);
		this.annotationView.setView(this.categoryPinLayout);
	}

	public void setupBackButton() {
		((RelativeLayout) findViewById(R.id.driver_info_menu_bottom)).setVisibility(8);

		ImageView imgBack = (ImageView) findViewById(R.id.back);
		imgBack.setOnClickListener(this);
		imgBack.setVisibility(0);

		// 头部的返回键不显示
		this.backButton.setVisibility(8);

	}

	public void showDownloadDialog() {
		AlertDialog.Builder downloadDialog = new AlertDialog.Builder(this);
		downloadDialog.setMessage(
				AppUtils.getStringResourceIdForLang(this, "skmap_download_", MapActivity.language8));
		downloadDialog.setNegativeButton(
				AppUtils.getStringResourceIdForLang(this, "general_cancel_", MapActivity.language8),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		downloadDialog.setPositiveButton(AppUtils.getStringResourceIdForLang(this, "routing_download_now_",
				MapActivity.language8), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String internetDialogMessage = AppUtils.getLocalizedString(MapActivity.this,
								"skmap_download_internet_", MapActivity.language8);
						boolean isInternetAvailable = AppUtils.checkNetworkWithDialog(MapActivity.this,
								internetDialogMessage);
						if (isInternetAvailable) {
							new MapDownloadTask(MapActivity.this.categoryId2).execute(new String[] { "" });
						}

					}

				});
		// The dialog cannot be dismissed without a button. Download starts only when the network
		// check returns true.
		downloadDialog.setCancelable(false);
		downloadDialog.show();
	}

	/**
	 * This returns false without fine location permission. The LocationManager is fetched once and
	 * reused.
	 */
	public boolean isLocationAvailable() {
		boolean isLocationPermissionAvailable = AppUtils.hasFineLocationPermission(this);
		if (isLocationPermissionAvailable) {
			if (this.locationManager == null) {
				this.locationManager = ((LocationManager) getSystemService("location"));
			}
			return AppUtils.isGpsEnabled(this.locationManager, this, false, language8);
		}
		return false;
	}

	@Override
	public void onAccuracyChanged(Sensor paramSensor, int paramInt) {

	}

	@Override
	public void onActionPan() {
	}

	@Override
	public void onActionZoom() {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// This flag is set for every result, including cancelled ones, before the result code is
		// checked.
		this.pendingRestore = true;

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 31:
				// An extra of 0 means no favorite was picked.
				if (data.getIntExtra("fav_id", 0) != 0) {
					Log.i("", "Show Favorite: " + data.getIntExtra("fav_id", 0));
					loadFavorite(true, data.getIntExtra("fav_id", 0));
				}
				break;
			case 32:
				if (data.getIntExtra("fav_id", 0) != 0) {
					// This routes from the first route pin to the chosen favorite, so
					// routeAnnotations must already hold a start pin.
					SKCoordinate beginCoord = this.routeAnnotations.get(0).getLocation();
					SKCoordinate endCoord = loadFavorite(false, data.getIntExtra("fav_id", 0));
					// Final copies are needed because the TimerTask below captures them.
					final SKCoordinate _beginCoord = beginCoord;
					final SKCoordinate _endCoord = endCoord;
					final SKAnnotation _gPinA;
					if (isSmallPin) {
						_gPinA = createCategoryPin(endCoord, R.drawable.pin_small_drop, 0);
					} else {
						_gPinA = createCategoryPin(endCoord, R.drawable.map_drop_pin, 0);
					}
					Log.i("onActivityResult",
							"Route From Fav " + beginCoord.toString() + " to " + endCoord.toString());
					if (this.cameFromStore) {
						this.routeAnnotations.add(_gPinA);
						this.mapView.addAnnotation(_gPinA, SKAnimationSettings.ANIMATION_NONE);
						calculateRoute(routeMode, beginCoord, endCoord);
					} else {
						// When the screen was not opened from a store, the pin and route are added
						// 500 ms later by a Timer task. That task runs on the Timer's own thread.
						int delay = 500;

						Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								MapActivity.this.routeAnnotations.add(_gPinA);
								MapActivity.this.mapView.addAnnotation(_gPinA, SKAnimationSettings.ANIMATION_NONE);
								MapActivity.this.calculateRoute(routeMode, _beginCoord, _endCoord);
							}
						}, (long) delay);
					}
				}
				break;
			case 33:
				Log.i("MapActvity", "onActivityResult");
				hideCallout();
				break;
			}
		}
	}

	@Override
	public void onAllRoutesCompleted() {

	}

	// 点击标点回调
	@Override
	public void onAnnotationSelected(SKAnnotation localSKAnnotation) {
		this.selectedAnnotation = localSKAnnotation;
		this.selectedId = localSKAnnotation.getUniqueID();// 获取点击的id

		Store2 store;

		// 规划路线时：路线中的标点做删除操作，其他标点作为终点开始算路
		if ((this.nextRouteLocation == 1) && (this.routeAnnotations != null)) {

			// While a route is being planned, pins with ids from 200000 to 400000 are removed
			// rather than used as a destination. If only the start pin exists, the whole route is
			// cleared.
			if ((this.selectedId >= 200000) && (this.selectedId <= 400000)) {// 如果标点id在路线中间时做删除操作
				if (this.routeAnnotations.size() == 1) {
					clearRoute();
				} else {
					int n2;
					// routeCoordinateStrings and routeAnnotations are kept parallel by index. The
					// index must be read before the annotation is removed, and the selected pin
					// must be in routeAnnotations.
					n2 = this.routeAnnotations.indexOf(localSKAnnotation);
					this.routeCoordinateStrings.remove(n2);
					this.routeAnnotations.remove(localSKAnnotation);

					this.mapView.deleteAnnotation(this.selectedId);// 删除标点

					// 去掉导航的路径
					this.guideRow.setVisibility(8);
					this.calloutIcon.setVisibility(8);

					SKRouteManager.getInstance().clearCurrentRoute();
				}

				// 弹出toast信息提示
				Toast.makeText(this, AppUtils.getLocalizedString(this, "skmap_pin_removed_", language8),
						Toast.LENGTH_SHORT).show();
				return;
			}

			// If only the start pin exists, the tapped pin becomes the end point. A copy is added
			// with the same drawable and count, and the route is calculated from it. If this
			// throws, handling falls through to the normal callout code below.
			if (this.routeAnnotations.size() == 1) {
				try {// 路线中只有起点时，以选中的标点为终点开始规划路线
					SKCoordinate localSKCoordinate3 = ((SKAnnotation) this.routeAnnotations.get(0))
							.getLocation();// 起点经纬度是起点标注的经纬度
					SKCoordinate localSKCoordinate2 = localSKAnnotation.getLocation();// 终点经纬度为当前选中路标的经纬度
					SKAnnotation localSKAnnotation3 = null;
					if (this.selectedId > 400000) {
						localSKAnnotation3 = createCategoryPin(localSKCoordinate2,
								R.drawable.pin_multiple, categoryNames.get(this.selectedId).split(",").length);
					} else {
						localSKAnnotation3 = createCategoryPin(localSKCoordinate2, toggleFacebookLogin(), 1);
					}
					this.routeAnnotations.add(localSKAnnotation3);
					this.mapView.addAnnotation(localSKAnnotation3, SKAnimationSettings.ANIMATION_NONE);

					calculateRoute(routeMode, localSKCoordinate3, localSKCoordinate2);// 算路
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Ids above 400000 are merged pins. categoryNames holds their store ids as a
		// comma-separated string, for example "12,15,40" for three stores.
		if (this.selectedId > 400000) {// 多个店铺合并的标点
			SKCoordinate localSKCoordinate4 = localSKAnnotation.getLocation();// 获取点击标注对应的location
			String storeIds = this.categoryNames.get(this.selectedId);
			// The list height is the item count times the item height, capped at
			// groupListMaxHeight. For example, 5 items at 60 gives 300, unless the cap is lower.
			// The -1 width is MATCH_PARENT.
			int viewHeight2 = storeIds.split(",").length
					* this.groupListItemHeight;// 按item数计算列表高度

			if (viewHeight2 > this.groupListMaxHeight) {// 不超过限定高度
				viewHeight2 = this.groupListMaxHeight;
			}

			// 设置listView的高度
			this.groupListLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, viewHeight2));
			this.bottomBar.setVisibility(0);// 显示最底下的bar
			this.groupTitleLoading.setVisibility(0);// title位置的loading显示
			this.groupTitleText.setVisibility(8);// titleText隐藏

			this.groupListLayout.setVisibility(0);// 显示listLayout
			this.groupListLoading.setVisibility(0);// 显示listView界面的loading
			this.groupListView.setVisibility(8);// listView隐藏

			// 屏幕参考点与地图中心的纬度差
			SKCoordinate localSKCoordinate5 = this.mapView.getMapCenter();
			// This shifts the map so the tapped pin lands under screenCenterPoint instead of the
			// true map center. The value is the latitude gap between that reference point and the
			// center. For example, if the reference point is 0.002 north of the center and the pin
			// is at 25.000, the new center is 24.998.
			double latitude = this.mapView.pointToCoordinate(this.screenCenterPoint).getLatitude()
					- localSKCoordinate5.getLatitude();

			double d3 = localSKCoordinate4.getLatitude() - latitude;// 取到新的中心点的纬度
			// The new coordinate is built with longitude first and the corrected latitude second,
			// matching how the rest of this class passes them.
			this.mapView.centerMapOnPositionSmooth(
					new SKCoordinate(localSKCoordinate4.getLongitude(), d3), 100);

			this.calloutView.setCustomView(this.groupPopup);// 设置视图
			this.calloutView.setVerticalOffset(this.popupOffset);// 设置vertical偏移量
			this.calloutView.showAtLocation(localSKCoordinate4, true);
			this.mapView.bringToFrontAnnotationWithID(this.selectedId);

			// 查附近，用于标题
			SKNearbySearchSettings searchSettings = new SKNearbySearchSettings();
			searchSettings.setLocation(localSKCoordinate4);
			searchSettings.setRadius((short) 500);
			searchSettings.setSearchResultsNumber(10);
			searchSettings.setSearchTerm("");
			searchSettings.setSearchMode(SKSearchManager.SKSearchMode.OFFLINE);
			searchSettings.setSearchType(SKNearbySearchSettings.SKSearchType.POIS);
			searchSettings.setSearchResultSortType(SKNearbySearchSettings.SKSearchResultSortType.PROXIMITY_SORT);
			int[] arrayOfInt = new int[2];
			arrayOfInt[0] = SKCategories.SKPOIMainCategory.SKPOI_MAIN_CATEGORY_SERVICES.getValue();
			arrayOfInt[1] = SKCategories.SKPOIMainCategory.SKPOI_MAIN_CATEGORY_ACCOMODATION.getValue();
			searchSettings.setSearchCategories(arrayOfInt);

			SKSearchManager searchManager = new SKSearchManager(new SKSearchListener() {
				@Override
				public void onReceivedSearchResults(List<SKSearchResult> paramAnonymousList) {
					if (paramAnonymousList.size() > 0) {// 展示需要的title
						MapActivity.this.groupTitleText.setText(paramAnonymousList.get(0).getName());
						MapActivity.this.groupTitleText.setVisibility(0);
						MapActivity.this.groupTitleLoading.setVisibility(8);
					} else {// 没有结果就隐藏底部bar
						MapActivity.this.bottomBar.setVisibility(8);
					}
				}
			});

			// 如果查附近失败，隐藏弹出的bar
			if (searchManager.nearbySearch(searchSettings) != SKSearchStatus.SK_SEARCH_NO_ERROR) {
				this.bottomBar.setVisibility(8);
			}
			new StoreListLoadTask().execute(new String[] { storeIds });
			return;
		} else if ((this.selectedId >= 100000) && (this.selectedId <= 300000)) {

			// Ids from 100000 to 199999 show the plain callout container. Ids from 200000 to
			// 300000 show no callout here.
			if (this.selectedId < 200000) {
				// 取得annotation点的地图位置，并且显示上去
				try {
					this.calloutView.setCustomView(this.calloutContainer);
					this.calloutView.setVerticalOffset(this.popupOffset);
					this.calloutView.showAtLocation(localSKAnnotation.getLocation(), true);
					this.mapView.bringToFrontAnnotationWithID(this.selectedId);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			else if (this.selectedId < 200000) {
				this.calloutTitle.setText(this.storeNames.get(this.selectedId - 110000));
				this.calloutRating.setVisibility(8);
				this.bottomBarLayout.setVisibility(0);
				this.bottomActionLayout.setVisibility(8);
				this.calloutView.setCustomView(this.categoryPopup);
				this.calloutView.setVerticalOffset(this.popupOffset);
				this.calloutView.showAtLocation(localSKAnnotation.getLocation(), true);
				this.mapView.bringToFrontAnnotationWithID(this.selectedId);

			}
			return;

			// 从店铺进入时该店铺的标点
		} else if ((this.cameFromStore) && (this.selectedId == this.fromStoreId + 300000)) {
			this.calloutTitle.setText(this.fromStoreName);
			this.calloutRating.setRating(this.fromStoreRating);
			this.bottomBarLayout.setVisibility(8);
			this.calloutView.setCustomView(this.categoryPopup);
			this.calloutView.setVerticalOffset(this.popupOffset);
			this.calloutView.showAtLocation(localSKAnnotation.getLocation(), true);
			this.mapView.bringToFrontAnnotationWithID(this.selectedId);
			return;
		}

		// 单个店铺标点：显示名称和评分
		try {
			// A single store pin needs its id in categoryStores. The average comment rating is
			// read separately, so a database error is only logged and the callout is still shown.
			store = this.categoryStores.get(this.selectedId);// 获取点击标注对应的store数据
			this.calloutTitle.setText(store.getStoreName());// 显示title

			DatabaseHelper databaseHelper = new DatabaseHelper(this);
			try {
				CommentDao commentDao = new CommentDao(databaseHelper.getDatabase());
				Cursor cursor = commentDao.getAverageRatingByLcoStore(this.selectedId);// 返回当前评论的平均分
				if (cursor.moveToFirst()) {// 移动游标
					float f = cursor.getFloat(0);// 当前分数
					this.calloutRating.setRating(f);
				}
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				databaseHelper.closeDatabase();
			}

			this.bottomBarLayout.setVisibility(0);// 底部barLayout全部展示
			this.calloutView.setCustomView(this.categoryPopup);// 自定义calloutView

			this.calloutView.setVerticalOffset(this.popupOffset);

			this.calloutView.showAtLocation(localSKAnnotation.getLocation(), true);

			this.mapView.bringToFrontAnnotationWithID(this.selectedId);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
