package com.draledor.traveldoor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import com.skobbler.ngx.SKCoordinate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void stringsByPrefixAndLanguage() {
		Context ctx = RuntimeEnvironment.getApplication();
		assertEquals("キャンセル", AppUtils.getLocalizedString(ctx, "general_cancel_", "001"));
		assertEquals("Cancel", AppUtils.getLocalizedString(ctx, "general_cancel_", "002"));
		assertEquals("Cancel", ctx.getString(AppUtils.getStringResourceIdForLang(ctx, "general_cancel_", "002")));
		assertEquals("", AppUtils.getLocalizedString(ctx, "no_such_prefix_", "001"));
		assertEquals(0, AppUtils.getStringResourceIdForLang(ctx, "no_such_prefix_", "002"));

		assertEquals("Jan", AppUtils.getMonthAbbrev("01"));
		assertEquals("Dec", AppUtils.getMonthAbbrev("12"));
		assertEquals("5", AppUtils.stripLeadingZero("05"));
		assertEquals("10", AppUtils.stripLeadingZero("10"));
		assertEquals("0", AppUtils.stripLeadingZero("00"));
		assertEquals("com.draledor.traveldoor.BookMarkActivity", AppUtils.getActivityClassName(3));
		assertEquals("com.draledor.traveldoor.TopActivity", AppUtils.getActivityClassName(7));
		assertEquals("1.2", AppUtils.parseDecimalPrefix("1.2345"));
		assertEquals("/a/b", AppUtils.removeExtension("/a/b.png"));
		assertEquals("/a.d/b", AppUtils.removeExtension("/a.d/b"));
		assertEquals("null", new AppUtils().convertImageName("null"));
		assertEquals("photo", new AppUtils().convertImageName("photo.jpg"));
	}

	@Test
	public void coordinatesAndDistances() {
		double[] pair = AppUtils.parseCoordinatePair("48.857035:2.350677");
		assertEquals(48.857035, pair[0], 1e-9);
		assertEquals(2.350677, pair[1], 1e-9);
		assertNull(AppUtils.parseCoordinatePair("48.85"));
		assertNull(AppUtils.parseCoordinatePair("a:b"));
		assertNull(AppUtils.parseCoordinatePair(null));

		SKCoordinate c = AppUtils.parseCoordinate("48.857035:2.350677");
		assertEquals(48.857035, c.getLatitude(), 1e-9);
		assertEquals(2.350677, c.getLongitude(), 1e-9);

		// Paris (Hôtel de Ville) to London (Charing Cross): about 343 km.
		double km = AppUtils.getDistanceKm(48.856614, 2.352222, 51.507351, -0.127758);
		assertEquals(343.5, km, 1.5);
		assertEquals(0, AppUtils.getDistanceKm(10, 20, 10, 20), 1e-9);
		assertEquals(km, AppUtils.getDistanceBetween("48.856614:2.352222", "51.507351:-0.127758"), 1e-9);
		assertTrue(AppUtils.getDistanceBetween("10:10", "10.001:10") < 0.12);

		assertTrue(AppUtils.areCoordinatesValid("14.5", "121.0"));
		assertFalse(AppUtils.areCoordinatesValid("0", "121.0"));
		assertFalse(AppUtils.areCoordinatesValid("", ""));

		Resources res = RuntimeEnvironment.getApplication().getResources();
		assertEquals("850 m", AppUtils.formatDistance(0.85, res));
		assertEquals("12.3 km", AppUtils.formatDistance(12.34, res));
	}

	@Test
	public void dates() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		Calendar end = Calendar.getInstance();
		end.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2015-07-06 23:59:59"));
		assertEquals(end.getTimeInMillis() / 1000, AppUtils.getEndOfDayTimestamp("2015-07-06"));
		assertEquals(0, AppUtils.getEndOfDayTimestamp("never"));

		assertTrue(AppUtils.parseTimestamp("2015-07-06 19:47:05")
				.compareTo(AppUtils.parseTimestamp("2015_07_06_19_47_04_999")) > 0);
		assertEquals(Long.valueOf(0), AppUtils.parseTimestamp(null));

		assertEquals("2015年7月6日", AppUtils.formatFullDate("2015-07-06 19:47:05", "001", res));
		assertEquals("6 Jul 2015", AppUtils.formatFullDate("2015-07-06", "002", res));
		assertEquals("2時間5分", AppUtils.formatDuration(125, "001", res));
		assertEquals("45m", AppUtils.formatDuration(45, "002", res));

		assertTrue(AppUtils.isNewerSdkVersion("2.5.1", "2.5.0"));
		assertTrue(AppUtils.isNewerSdkVersion("2.5.1", ""));
		assertFalse(AppUtils.isNewerSdkVersion("2.5.1", "2.5.1"));
		assertFalse(AppUtils.isNewerSdkVersion("2.5.1", "2.10"));
		assertTrue(AppUtils.getTimestampString().matches("\\d{4}(_\\d\\d){5}_\\d{3}"));
		assertTrue(AppUtils.getCurrentDate().matches("\\d{4}-\\d\\d-\\d\\d"));
	}

	@Test
	public void files() throws Exception {
		File dir = tmp.newFolder("city");
		File f = new File(dir, "list_category");
		FileOutputStream out = new FileOutputStream(f);
		out.write("[{\"id\":1,\"name\":\"カフェ\"}]".getBytes("UTF-8"));
		out.close();
		assertEquals("[{\"id\":1,\"name\":\"カフェ\"}]", AppUtils.readFile(f.getPath()));
		assertEquals("", AppUtils.readFile(new File(dir, "missing").getPath()));

		File moved = new File(dir, "moved");
		AppUtils.renameFile(f.getPath(), moved.getPath());
		assertFalse(f.exists());
		assertTrue(moved.exists());
		new AppUtils().deleteFile(moved.getPath());
		assertFalse(moved.exists());
		new AppUtils().deleteFile(moved.getPath()); // nothing there: no error

		File nested = new File(dir, "a/b/c");
		nested.mkdirs();
		new FileOutputStream(new File(nested, "x")).close();
		AppUtils.deleteRecursive(new File(dir, "a"));
		assertFalse(new File(dir, "a").exists());
		assertTrue(dir.exists());
	}
}
