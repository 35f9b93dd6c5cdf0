package com.draledor.traveldoor;

import static com.draledor.traveldoor.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draledor.island.R;
import com.draledor.traveldoor.database.ApplicationDataDao;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.utils.DataApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/** Feature volumes, country information and the concierge page (jobs E1-E5). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeatureTest {

	/** Downloads a city through the city list (AddInActivity) in the given language; TopActivity is then next. */
	static DataApplication openCity(int appId, String lan) {
		((DataApplication) RuntimeEnvironment.getApplication()).putStringValue("lan", lan);
		return CouponTest.openCity(appId);
	}

	@Before
	public void setUp() {
		AppTestSupport.startServers();
		AppTestSupport.grantPermissions();
	}

	@Test
	public void latestVolumeListsItsStoresAndOpensOneInTheSwipeView() {
		openCity(46, "001");
		FeatureMainActivity main = openFeatures();
		AppTestSupport.settle(1000);
		assertEquals("Vol.2", ((TextView) main.findViewById(R.id.feature_main_text)).getText().toString());
		assertEquals("街の名所", ((TextView) main.findViewById(R.id.feature_title_header)).getText().toString());
		ViewGroup first = (ViewGroup) main.findViewById(R.id.feature_main_list1);
		ViewGroup second = (ViewGroup) main.findViewById(R.id.feature_main_list2);
		assertEquals(1, first.getChildCount());
		assertEquals(1, second.getChildCount());
		first.getChildAt(0).performClick();
		FeatureSwipeDetailActivity swipe = AppTestSupport.follow(main, FeatureSwipeDetailActivity.class, 2000);
		assertEquals("大聖堂", ((TextView) swipe.findViewById(R.id.swipe_title)).getText().toString());
		assertEquals("1/2", ((TextView) swipe.findViewById(R.id.swipe_count)).getText().toString());
	}

	private static FeatureMainActivity openFeatures() {
		return Robolectric.buildActivity(FeatureMainActivity.class,
				new Intent().setClass(RuntimeEnvironment.getApplication(), FeatureMainActivity.class)).setup().get();
	}

	@Test
	public void pastVolumesShowTheirThumbnailsAndOpenAnOldVolume() {
		openCity(46, "001");
		FeatureMainActivity main = openFeatures();
		AppTestSupport.settle(500);
		main.findViewById(R.id.feature_past_link).performClick();
		FeaturePastActivity past = AppTestSupport.follow(main, FeaturePastActivity.class, 2000);
		AppTestSupport.settle(3000); // the thumbnails are fetched one a second, then the list is rebuilt
		ViewGroup list = (ViewGroup) past.findViewById(R.id.feature_past_list);
		assertEquals(2, list.getChildCount());
		assertEquals("Vol.1", ((TextView) list.getChildAt(1).findViewById(R.id.feature_list_date)).getText().toString());
		assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.feature_list_image)).getDrawable());
		list.getChildAt(1).performClick();
		FeatureMainActivity old = AppTestSupport.follow(past, FeatureMainActivity.class, 2000);
		AppTestSupport.settle(500);
		assertEquals("Vol.1", text(old, R.id.feature_main_text));
		assertEquals("冬の美術館めぐり", text(old, R.id.feature_title_header));
		assertEquals(View.GONE, old.findViewById(R.id.feature_past_link).getVisibility());
	}

	@Test
	public void storeFeatureArticleLeadsBackToTheStore() {
		openCity(46, "001");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreWithMapActivity.class)
				.putExtra("LCO_Store_id", 4611).putExtra("fromFeatureStore", true);
		StoreWithMapActivity store = Robolectric.buildActivity(StoreWithMapActivity.class, intent).setup().get();
		AppTestSupport.settle(500);
		store.findViewById(R.id.feature_btn).performClick();
		FeatureDetailActivity article = AppTestSupport.follow(store, FeatureDetailActivity.class, 2000);
		assertEquals("市立美術館", text(article, R.id.feature_detail_title));
		assertEquals("店主より一言。", text(article, R.id.feature_detail_text));
		assertEquals(View.GONE, article.findViewById(R.id.feature_go_to_store_text).getVisibility());
		article.findViewById(R.id.feature_detail_back).performClick();
		Intent back = Shadows.shadowOf(article).getNextStartedActivity();
		assertEquals(StoreActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(4611, back.getIntExtra("LCO_Store_id", 0));
	}

	@Test
	public void countrySectionsComeFromTheServerAndOpenTheirEntries() {
		DataApplication app = openCity(47, "002");
		DatabaseHelper db = new DatabaseHelper(app);
		new ApplicationDataDao(db.getDatabase()).deleteCountries(47); // only the server's refresh can bring them back
		db.closeDatabase();
		CountryOverviewActivity overview = Robolectric.buildActivity(CountryOverviewActivity.class,
				new Intent().setClass(app, CountryOverviewActivity.class)).setup().get();
		AppTestSupport.settle(1500);
		assertEquals(View.VISIBLE, overview.findViewById(R.id.view1).getVisibility());
		assertEquals(View.GONE, overview.findViewById(R.id.view2).getVisibility());
		assertEquals(View.VISIBLE, overview.findViewById(R.id.view5).getVisibility());
		overview.findViewById(R.id.view5).performClick();
		CountryOverviewDetailActivity detail = AppTestSupport.follow(overview, CountryOverviewDetailActivity.class, 2000);
		assertEquals(app.getString(R.string.country_overview_transportation_en), text(detail, R.id.countryoverview_detail_text));
		ViewGroup rows = (ViewGroup) detail.findViewById(R.id.countryoverview_detail_main_1);
		assertEquals(2, rows.getChildCount());
		assertEquals("From the airport", ((TextView) rows.getChildAt(0).findViewById(R.id.countryoverview_detail_header)).getText().toString());
	}

	@Test
	public void conciergePageHasTheTabBarAndCloses() {
		DataApplication app = openCity(47, "002");
		ConciergeActivity concierge = Robolectric.buildActivity(ConciergeActivity.class,
				new Intent().setClass(app, ConciergeActivity.class)).setup().get();
		assertEquals(app.getString(R.string.country_overview_arrival_jp), text(concierge, R.id.concierge_header_text));
		assertEquals(app.getString(R.string.menu_search_en), text(concierge, R.id.tab_2_text));
		concierge.findViewById(R.id.tab_2_layout).performClick();
		Intent search = Shadows.shadowOf(concierge).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals(5, search.getIntExtra("sort", 0));
		assertTrue(concierge.isFinishing());
	}
}
