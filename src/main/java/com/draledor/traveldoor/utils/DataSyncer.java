package com.draledor.traveldoor.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.draledor.traveldoor.database.AreaDao;
import com.draledor.traveldoor.database.CategoryDao;
import com.draledor.traveldoor.database.CommentDao;
import com.draledor.traveldoor.database.CountryDao;
import com.draledor.traveldoor.database.CouponDao;
import com.draledor.traveldoor.database.DatabaseHelper;
import com.draledor.traveldoor.database.FeatureDao;
import com.draledor.traveldoor.database.GiftDao;
import com.draledor.traveldoor.database.LcoStoreDao;
import com.draledor.traveldoor.parser.AreaParser;
import com.draledor.traveldoor.parser.CategoryParser;
import com.draledor.traveldoor.parser.CommentParser;
import com.draledor.traveldoor.parser.CountryParser;
import com.draledor.traveldoor.parser.CouponParser;
import com.draledor.traveldoor.parser.FeatureParser;
import com.draledor.traveldoor.parser.GiftParser;
import com.draledor.traveldoor.parser.StoreParser;

import java.util.List;

/**
 * Fills the database from the files of a downloaded or bundled city.
 */
public class DataSyncer {

	private static final String TAG = "DataSyncer";

	/**
	 * The eleven texts, in this order: 0 list_category, 1 list_defaultstore, 2 list_countryinfo,
	 * 3 list_spot, 4 list_coupon, 5 and 6 unused, 7 gift, 8 comments, 9 list_feature,
	 * 10 list_ranking. Each goes through its parser into its table; the ranking is kept as the
	 * city's wish ranking (pref WISH_RANKING_LIST_&lt;appId&gt;). An empty text is skipped.
	 */
	public static void syncData(Context context, List<String> updateStrs, int appId, DataApplication app) {
		DatabaseHelper helper = new DatabaseHelper(context);
		try {
			SQLiteDatabase db = helper.getDatabase();
			if (has(updateStrs, 0)) {
				new CategoryDao(db).insertAll(CategoryParser.parseCategories(updateStrs.get(0)));
			}
			if (has(updateStrs, 1)) {
				new LcoStoreDao(db).insertStoreList(StoreParser.parseStores(updateStrs.get(1)));
			}
			if (has(updateStrs, 2)) {
				new CountryDao(db).insertCountries(CountryParser.parseCountries(updateStrs.get(2)));
			}
			if (has(updateStrs, 3)) {
				new AreaDao(db).insertAll(AreaParser.parseAreas(updateStrs.get(3)));
			}
			if (has(updateStrs, 4)) {
				new CouponDao(db).insertCoupons(CouponParser.parseCoupons(updateStrs.get(4), "" + appId));
			}
			if (has(updateStrs, 7)) {
				new GiftDao(db).insertAll(GiftParser.parseGifts(updateStrs.get(7)));
			}
			if (has(updateStrs, 8)) {
				new CommentDao(db).insertCommentList(CommentParser.parseComments(updateStrs.get(8), "" + appId));
			}
			if (has(updateStrs, 9)) {
				new FeatureDao(db).insertAll(FeatureParser.parseFeatures(updateStrs.get(9), appId));
			}
			if (has(updateStrs, 10) && app != null) {
				app.wishRankingList(updateStrs.get(10), "" + appId);
			}
		} catch (Exception e) {
			Log.e(TAG, "syncData: " + e);
		} finally {
			helper.closeDatabase();
		}
	}

	private static boolean has(List<String> texts, int index) {
		return texts.size() > index && texts.get(index) != null && texts.get(index).length() > 0;
	}
}
