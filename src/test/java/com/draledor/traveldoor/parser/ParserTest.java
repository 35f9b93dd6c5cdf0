package com.draledor.traveldoor.parser;

import static org.junit.Assert.assertEquals;

import com.draledor.traveldoor.bean.CommentBean;
import com.draledor.traveldoor.bean.Gift;
import com.draledor.traveldoor.bean.Store2;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parsers' rules for partial and optional data (their normal output is checked through the DAOs in DatabaseTest). */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {

	@Test
	public void commentsGoToTheLcoOrTheSharedStoreByShareFlag() {
		String one = "\"comment_id\":\"%d\",\"comments\":\"c\",\"store_id\":\"7\",\"user_id\":\"3\",\"updated_date\":\"u\","
				+ "\"comment_image\":\"\",\"rank\":\"4\",\"user_name\":\"A\",\"user_avatar\":\"\"";
		ArrayList<CommentBean> list = CommentParser.parseComments("{\"lst_comment\":[{\"share_flg\":\"0\","
				+ String.format(one, 1) + "},{\"share_flg\":\"1\"," + String.format(one, 2) + "}]}", "21");
		assertEquals(2, list.size());
		assertEquals(7, list.get(0).getLcoStoreId());
		assertEquals(0, list.get(0).getStoreId());
		assertEquals(0, list.get(1).getLcoStoreId());
		assertEquals(7, list.get(1).getStoreId());
		assertEquals(4, list.get(1).getRankTemp());
	}

	@Test
	public void giftsWithoutInsertedDateAreSkipped() {
		ArrayList<Gift> gifts = GiftParser.parseGifts("{\"list_gift\":[{\"id\":1},{\"id\":2,\"city_code\":\"PH\","
				+ "\"store_id\":\"7\",\"title\":\"Mug\",\"description\":\"d\",\"image_name\":\"m\",\"point\":30,"
				+ "\"inserted_date\":\"a\",\"updated_date\":\"b\",\"language_code\":\"002\"}]}");
		assertEquals(1, gifts.size());
		assertEquals(2, gifts.get(0).id);
	}

	@Test
	public void aMalformedStoreEndsTheListAndKeepsTheStoresBeforeIt() {
		String good = com.draledor.traveldoor.database.DatabaseTest.store(1, 5, 0, "1");
		ArrayList<Store2> stores = StoreParser.parseStores("{\"lco_store\":[" + good + ",{\"id\":\"2\"},"
				+ good.replace("\"id\":\"1\"", "\"id\":\"3\"") + "]}");
		assertEquals(1, stores.size());
		assertEquals(0, stores.get(0).getFeatureId());
		assertEquals(1, stores.get(0).getIsNearby());
	}
}
