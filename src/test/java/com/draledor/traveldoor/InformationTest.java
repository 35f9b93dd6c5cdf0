package com.draledor.traveldoor;

import static com.draledor.traveldoor.AppTestSupport.text;
import static com.draledor.traveldoor.AppTestSupport.awaitStarted;
import static com.draledor.traveldoor.AppTestSupport.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.draledor.island.R;
import com.draledor.traveldoor.utils.DataApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The information menu and its screens (I1-I5). */
@RunWith(RobolectricTestRunner.class)
public class InformationTest {

	ActivityController<InformationActivity> menuController;
	InformationActivity menu;

	@Before
	public void setUp() {
		AppTestSupport.startServers();
		// as TravelDoorTopActivity opens it
		menuController = Robolectric.buildActivity(InformationActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), InformationActivity.class).putExtra("isFromTravelDoorTop", 1))
				.setup();
		menu = menuController.get();
	}

	/** Clicks the view and returns the class name of the screen it opened. */
	static String opens(Activity a, int id) {
		a.findViewById(id).performClick();
		return awaitStarted(a, 500).getComponent().getClassName();
	}

	@Test
	public void i1MenuOpensItsScreensAndAMail() {
		assertEquals(InformationNewsActivity.class.getName(), opens(menu, R.id.information_news));
		assertEquals(InformationAboutActivity.class.getName(), opens(menu, R.id.information_about));
		assertEquals(FeedBackActivity.class.getName(), opens(menu, R.id.information_feedback));
		assertEquals(InformationSelectLanActivity.class.getName(), opens(menu, R.id.information_select_lan));
		menu.findViewById(R.id.information_mail).performClick();
		Intent chooser = awaitStarted(menu, 500);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("info@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("アプリへのお問い合わせ", mail.getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString());
		assertEquals(menu.getString(R.string.info_content_mail_jp), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void i2i3AboutShowsTheVersionAndOpensLinksTermsLicencesAndPolicy() {
		menu.findViewById(R.id.information_about).performClick();
		InformationAboutActivity about = follow(menu, InformationAboutActivity.class, 500);
		assertEquals("バージョン 1.0", text(about, R.id.information_about_version));
		about.findViewById(R.id.information_website).performClick();
		assertEquals("http://www.travel-guide.example/", awaitStarted(about, 500).getDataString());
		about.findViewById(R.id.information_facebook).performClick();
		assertEquals("https://www.facebook.com/ExampleTravelGuide", awaitStarted(about, 500).getDataString());
		about.findViewById(R.id.information_googleplay).performClick();
		assertEquals("market://details?id=" + about.getPackageName(), awaitStarted(about, 500).getDataString());

		about.findViewById(R.id.information_tnc).performClick();
		InformationAgreementActivity terms = follow(about, InformationAgreementActivity.class, 500);
		assertEquals("利用規約", text(terms, R.id.information_agreement_title));
		assertEquals(terms.getString(R.string.info_content_agreement_jp), text(terms, R.id.information_agreement_content));

		about.findViewById(R.id.information_libraries).performClick();
		InformationLicenseActivity licences = follow(about, InformationLicenseActivity.class, 500);
		assertEquals("file:///android_asset/license.html",
				shadowOf((WebView) licences.findViewById(R.id.webView)).getLastLoadedUrl());
		about.findViewById(R.id.information_policy).performClick();
		InformationLicenseActivity policy = follow(about, InformationLicenseActivity.class, 500);
		assertEquals("file:///android_asset/PrivacyPolicy001.html",
				shadowOf((WebView) policy.findViewById(R.id.webView)).getLastLoadedUrl());
		assertTrue(text(policy, R.id.information_license_title).length() > 0);
	}

	/** The news text once the fetch, which runs in the background, has shown it. */
	private static String newsText(InformationNewsActivity news) {
		for (int i = 0; i < 50 && text(news, R.id.information_news_content).isEmpty(); i++) {
			AppTestSupport.settle(100);
		}
		return text(news, R.id.information_news_content);
	}

	@Test
	public void i4NewsFetchedAndKeptPerLanguage() {
		menu.findViewById(R.id.information_news).performClick();
		InformationNewsActivity news = follow(menu, InformationNewsActivity.class, 500);
		String shown = newsText(news);
		assertTrue(shown, shown.contains("新機能：クーポンでポイントが貯まります。"));

		CouponTest.setOnline(false);
		assertEquals(shown, text(Robolectric.buildActivity(InformationNewsActivity.class).setup().get(),
				R.id.information_news_content));
		((DataApplication) RuntimeEnvironment.getApplication()).putStringPreference("lan", "002");
		assertEquals("", text(Robolectric.buildActivity(InformationNewsActivity.class).setup().get(),
				R.id.information_news_content));
		CouponTest.setOnline(true);
		assertTrue(newsText(Robolectric.buildActivity(InformationNewsActivity.class).setup().get())
				.contains("collect points with coupons"));
	}

	@Test
	public void i5LanguageSwitchedToEnglish() {
		menu.findViewById(R.id.information_select_lan).performClick();
		InformationSelectLanActivity select = follow(menu, InformationSelectLanActivity.class, 500);
		assertEquals(View.VISIBLE, select.findViewById(R.id.on_jp).getVisibility());
		select.findViewById(R.id.en_line).performClick();
		assertTrue(select.isFinishing());
		InformationSelectLanActivity again = follow(select, InformationSelectLanActivity.class, 500);
		assertEquals(View.VISIBLE, again.findViewById(R.id.on_en).getVisibility());
		assertEquals("Language", text(again, R.id.information_select_lan_title));
		assertEquals("002", GPSService.language);

		menuController.pause().resume(); // back on the menu
		assertEquals("Information", text(menu, R.id.information_text));
		GPSService.language = null;
	}
}
