package com.draledor.traveldoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.draledor.island.R;
import com.draledor.traveldoor.bean.AppInfo;
import com.draledor.traveldoor.utils.DataApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Feature volumes, country information and the concierge page (jobs E1-E5). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeatureTest {

	/** Downloads a city through the city list (AddInActivity) as a user does; TopActivity is then next. */
	static DataApplication openCity(int appId, String lan) {
		DataApplication app = (DataApplication) RuntimeEnvironment.getApplication();
		app.putStringValue("lan", lan);
		AddInActivity addIn = Robolectric.buildActivity(AddInActivity.class).setup().get();
		ListView list = (ListView) addIn.findViewById(R.id.add_in_list);
		for (int i = 0; i < 100 && list.getAdapter() == null; i++) AppTestSupport.settle(100);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((AppInfo) list.getAdapter().getItem(i)).getId() == appId) list.performItemClick(null, i, i);
		Intent top = AppTestSupport.awaitStarted(addIn, 20000);
		assertEquals(TopActivity.class.getName(), top.getComponent().getClassName());
		return app;
	}

	@Before
	public void setUp() {
		AppTestSupport.startServers();
		AppTestSupport.grantPermissions();
	}

	@Test
	public void latestVolumeListsItsStoresAndOpensOneInTheSwipeView() {
		openCity(46, "001");
		FeatureMainActivity main = Robolectric.buildActivity(FeatureMainActivity.class,
				new Intent().setClass(RuntimeEnvironment.getApplication(), FeatureMainActivity.class)).setup().get();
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
}
