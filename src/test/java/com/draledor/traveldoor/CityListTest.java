package com.draledor.traveldoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draledor.island.R;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.TravelDoorConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** S8: the city list of the portal, a city downloaded from the backend stand-in, and its top menu. */
@RunWith(RobolectricTestRunner.class)
public class CityListTest {

	@Test
	public void cityDownloadedFromTheServerOpensWithItsStoresAndServices() {
		AppTestSupport.startServers();
		AppTestSupport.grantPermissions();
		DataApplication app = (DataApplication) RuntimeEnvironment.getApplication();
		TravelDoorTopActivity portal = Robolectric.buildActivity(TravelDoorTopActivity.class).setup().get();
		portal.findViewById(R.id.select_travel_btn).performClick();
		AddInActivity list = AppTestSupport.follow(portal, AddInActivity.class, 2000);

		// The Japanese cities of the server (language "001"), not yet downloaded.
		ListView cities = (ListView) list.findViewById(R.id.add_in_list);
		AppTestSupport.awaitRows(cities);
		assertEquals(2, cities.getAdapter().getCount());
		int paris = row(cities, "パリ");
		View row = cities.getAdapter().getView(paris, null, cities);
		assertEquals(app.getString(R.string.add_in_download_jp), ((TextView) row.findViewById(R.id.add_in_item_state)).getText());
		cities.performItemClick(row, paris, paris);

		TopActivity top = AppTestSupport.follow(list, TopActivity.class, 20000);
		AppTestSupport.settle(3000);
		assertEquals(46, app.getIntPreference("CurrentAppId"));
		assertEquals("026", app.getStringPreference("CityCode"));
		assertEquals("パリ", ((TextView) top.findViewById(R.id.city_name)).getText().toString());
		assertEquals(View.VISIBLE, top.findViewById(R.id.sightseeing_relative).getVisibility());
		assertEquals(View.VISIBLE, top.findViewById(R.id.coupon_relative).getVisibility());
		assertEquals(View.VISIBLE, top.findViewById(R.id.optional_tour_relative).getVisibility());
		assertEquals(View.VISIBLE, top.findViewById(R.id.carhire_relative).getVisibility());
		assertTrue(new File(TravelDoorConstants.getAppStorageDirectory() + "/001/026/list_ranking").exists());
		SQLiteDatabase db = new DatabaseHelper(app).getDatabase();
		assertEquals("8", TopTest.one(db, "SELECT count(*) FROM LCO_store WHERE application_id = 46"));
		assertEquals("1", TopTest.one(db, "SELECT download_flag FROM Applications WHERE _id = 46"));
		assertEquals("0", TopTest.one(db, "SELECT count(*) FROM LCO_store WHERE application_id = 22"));
		db.close();

		// Back in the list, the downloaded city keeps its flag through the list's refresh and opens at once.
		list = Robolectric.buildActivity(AddInActivity.class).setup().get();
		cities = (ListView) list.findViewById(R.id.add_in_list);
		AppTestSupport.awaitRows(cities);
		paris = row(cities, "パリ");
		row = cities.getAdapter().getView(paris, null, cities);
		assertEquals(app.getString(R.string.add_in_open_jp), ((TextView) row.findViewById(R.id.add_in_item_state)).getText());
		cities.performItemClick(row, paris, paris);
		assertEquals(TopActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cityWhoseFilesCannotBeUnpackedIsNotOpened() throws Exception {
		AppTestSupport.startServers();
		AppTestSupport.grantPermissions();
		DataApplication app = (DataApplication) RuntimeEnvironment.getApplication();
		File city = new File(TravelDoorConstants.getAppStorageDirectory() + "/001/026/");
		city.mkdirs();
		new File(city, "lco_store").createNewFile(); // the folder for the store pictures cannot be made
		AddInActivity list = Robolectric.buildActivity(AddInActivity.class).setup().get();
		ListView cities = (ListView) list.findViewById(R.id.add_in_list);
		AppTestSupport.awaitRows(cities);
		int paris = row(cities, "パリ");
		cities.performItemClick(cities.getAdapter().getView(paris, null, cities), paris, paris);
		AppTestSupport.drain();
		assertEquals(app.getString(R.string.add_in_no_network_jp), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
		SQLiteDatabase db = new DatabaseHelper(app).getDatabase();
		assertEquals("0", TopTest.one(db, "SELECT download_flag FROM Applications WHERE _id = 46"));
		db.close();
	}

	static int row(ListView list, String name) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View v = a.getView(i, null, list);
			if (name.equals(((TextView) v.findViewById(R.id.add_in_item_name)).getText().toString())) {
				return i;
			}
		}
		throw new AssertionError("no row " + name);
	}
}
