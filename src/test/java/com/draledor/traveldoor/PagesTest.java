package com.draledor.traveldoor;

import static com.draledor.traveldoor.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.draledor.island.R;
import com.draledor.traveldoor.utils.DataApplication;
import com.draledor.traveldoor.utils.ServerUrls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/** The side menu, the tab bar and the web, PDF and picture pages they open (jobs W1-W6). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagesTest {

	private DataApplication app;

	@Before
	public void setUp() {
		AppTestSupport.startServers();
		AppTestSupport.grantPermissions();
		app = FeatureTest.openCity(22, "001"); // Cebu: the side menu's Philippine pages
	}

	private TopActivity openTop() {
		TopActivity top = Robolectric.buildActivity(TopActivity.class, new Intent(app, TopActivity.class)).setup().get();
		AppTestSupport.settle(500);
		return top;
	}

	private static String loadedUrl(Activity a, int id) {
		return Shadows.shadowOf((WebView) a.findViewById(id)).getLastLoadedUrl();
	}

	/** How many views under v have the id. */
	private static int count(View v, int id) {
		int n = v.getId() == id ? 1 : 0;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			n += count(((ViewGroup) v).getChildAt(i), id);
		}
		return n;
	}

	@Test
	public void tabBarAndSideMenuOpenTheirScreensAndBackClosesThem() {
		TopActivity top = openTop();
		top.findViewById(R.id.slide_menu).performClick();
		top.findViewById(R.id.slide_menu).performClick();
		assertEquals(1, count(top.getWindow().getDecorView(), R.id.sidemenu_layout)); // one menu, opened twice
		top.findViewById(R.id.slide_gift).performClick();
		assertEquals(CouponExplanationActivity.class.getName(),
				Shadows.shadowOf(top).getNextStartedActivity().getComponent().getClassName());
		top = openTop();
		top.findViewById(R.id.tab_2_layout).performClick();
		SearchActivity search = AppTestSupport.follow(top, SearchActivity.class, 1000);
		assertEquals(5, search.getIntent().getIntExtra("sort", 0));
		assertTrue(top.isFinishing());
		search.findViewById(R.id.tab_4_layout).performClick();
		assertEquals(BookMarkActivity.class.getName(),
				Shadows.shadowOf(search).getNextStartedActivity().getComponent().getClassName());
		assertTrue(search.isFinishing());
	}

	private static String loadedData(Activity a, int id) {
		return Shadows.shadowOf((WebView) a.findViewById(id)).getLastLoadDataWithBaseURL().data;
	}

	/** The PDF file the app handed to a PDF viewer, read back. */
	private static String openedPdf(Activity from) throws Exception {
		Intent view = AppTestSupport.awaitStarted(from, 5000);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		return new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "ISO-8859-1");
	}

	@Test
	public void flightSchedulePageOpensInTheWebViewAndBackReturnsToItsTab() {
		TopActivity top = openTop();
		top.findViewById(R.id.tab_2_layout).performClick();
		SearchActivity search = AppTestSupport.follow(top, SearchActivity.class, 1000);
		search.findViewById(R.id.slide_flight_schedule_philippine).performClick();
		Webview page = AppTestSupport.follow(search, Webview.class, 1000);
		assertEquals(app.getString(R.string.slide_flight_schedule_jp), text(page, R.id.webview_header_text));
		assertEquals("http://guidesite.example/images/flightSchedule.jpg", loadedUrl(page, R.id.simple_webview));
		page.findViewById(R.id.webview_back).performClick();
		assertEquals(SearchActivity.class.getName(),
				Shadows.shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cityPdfOpensInTheViewerFromTheServer() {
		TopActivity top = openTop();
		top.findViewById(R.id.slide_pdf_philippine).performClick();
		PdfWebview pdf = AppTestSupport.follow(top, PdfWebview.class, 1000);
		assertEquals("https://docs.google.com/viewer?url=" + ServerUrls.pdfUrl + "/side_menu/cebu.pdf",
				loadedUrl(pdf, R.id.simple_webview));
	}

	@Test
	public void englishPdfRowsAndTitlesNameTheirOwnGuides() {
		app = FeatureTest.openCity(1, "002"); // Singapore: the Kuala Lumpur PDFs
		TopActivity top = openTop();
		assertEquals(app.getString(R.string.slide_pdf_airasia_kl_en), text(top, R.id.slide_text_pdf_airasia_kl));
		assertEquals(app.getString(R.string.slide_pdf_kualalumpur_en), text(top, R.id.slide_text_pdf_kualalumpur));
		top.findViewById(R.id.slide_pdf_airasia_kl).performClick();
		PdfWebview pdf = AppTestSupport.follow(top, PdfWebview.class, 1000);
		assertEquals(app.getString(R.string.slide_pdf_airasia_kl_en), text(pdf, R.id.webview_header_text));
	}

	@Test
	public void cityPdfDownloadedFromTheServerOpensInAPdfApp() throws Exception {
		PdfPhilippineActivity pdf = Robolectric.buildActivity(PdfPhilippineActivity.class,
				new Intent(app, PdfPhilippineActivity.class)).setup().get();
		assertTrue(openedPdf(pdf).contains("(Cebu guide (stand-in))"));
	}

	@Test
	public void flickrAndYoutubeOpenTheCityPages() {
		TopActivity top = openTop();
		top.findViewById(R.id.slide_flickr).performClick();
		FlickrActivity flickr = AppTestSupport.follow(top, FlickrActivity.class, 1000);
		assertEquals("http://www.flickr.com/photos/example_user/collections/72157634449939405/",
				loadedUrl(flickr, R.id.mrttab_background));
		top.findViewById(R.id.slide_youtube).performClick();
		YoutubeActivity youtube = AppTestSupport.follow(top, YoutubeActivity.class, 1000);
		assertEquals("http://www.youtube.com/watch?v=0NuklSbx9so&list=PLpSXUY_aJB0L-Q_rdF3d7RGvQTCeHy5_h",
				loadedUrl(youtube, R.id.mrttab_background));
		assertTrue(youtube.isFinishing());
	}

	@Test
	public void sideMenuCityPagesShowTheirContent() throws Exception {
		TopActivity top = openTop();
		top.findViewById(R.id.slide_immigration_card).performClick();
		ImmigrationCardActivity card = AppTestSupport.follow(top, ImmigrationCardActivity.class, 1000);
		assertEquals(app.getString(R.string.slide_immigration_card_philippines_jp), text(card, R.id.immigration_card_title_text));
		assertTrue(loadedData(card, R.id.background).contains("<img src=\"immigration_card_022.jpg\">"));
		top = openTop();
		top.findViewById(R.id.slide_todays_philippines_news).performClick();
		TodaysPhilippinesNewsActivity news = AppTestSupport.follow(top, TodaysPhilippinesNewsActivity.class, 1000);
		assertEquals("http://www.manila-shimbun.com/", loadedUrl(news, R.id.mrttab_background));
		top.findViewById(R.id.slide_free_paper).performClick();
		FreePaperActivity paper = AppTestSupport.follow(top, FreePaperActivity.class, 1000);
		assertTrue(openedPdf(paper).contains("(Free Paper)"));
		TrafficTimeTableActivity table = Robolectric.buildActivity(TrafficTimeTableActivity.class,
				new Intent(app, TrafficTimeTableActivity.class)).setup().get(); // the menu shows it for other cities
		assertTrue(loadedData(table, R.id.mrttab_background).contains("<img src=\"traffic_time_table_philippine.jpg\">"));
		assertEquals(View.GONE, table.findViewById(R.id.driver_info_menu_bottom).getVisibility());
	}

	@Test
	public void analogMapTurnsAPageWithTheTabLabelledNextPage() {
		app = FeatureTest.openCity(39, "002"); // Cairns, English
		TopActivity top = openTop();
		top.findViewById(R.id.slide_analog_map).performClick();
		AnalogMapActivity map = AppTestSupport.follow(top, AnalogMapActivity.class, 1000);
		assertTrue(loadedData(map, R.id.mrttab_background).contains("<img src=\"analog_map_39_1.jpg\">"));
		assertNull(map.findViewById(R.id.tab_4_layout));
		assertEquals("Next page", text(map, R.id.tab_1_text));
		map.findViewById(R.id.tab_1_layout).performClick();
		assertTrue(loadedData(map, R.id.mrttab_background).contains("<img src=\"analog_map_39_2.jpg\">"));
	}

	@Test
	public void namedDrawableShowsAndItsProgressBarGoesWhenLoaded() {
		DrawableViewer viewer = Robolectric.buildActivity(DrawableViewer.class, new Intent(app, DrawableViewer.class)
				.putExtra("title", "Map").putExtra("drawableName", "australia_timetable_1.png")).setup().get();
		assertEquals("Map", text(viewer, R.id.webview_header_text));
		WebView web = (WebView) viewer.findViewById(R.id.simple_webview);
		assertTrue(loadedData(viewer, R.id.simple_webview).contains("<img src=\"australia_timetable_1.png\">"));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.loading_relative).getVisibility());
		Shadows.shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, viewer.findViewById(R.id.loading_relative).getVisibility());
	}
}
