/*
 * Parses the lst_comment array of a comment response into CommentBean objects, tagging each with
 * appid and the parse time. share_flg decides where store_id goes: when it is 0, store_id is the
 * fifth constructor argument with 0 in the fourth, and otherwise the two are swapped. An empty
 * string yields an empty list, and a JSONException returns the comments parsed so far.
 */
package com.draledor.traveldoor.parser;

import android.util.Log;

import com.draledor.traveldoor.bean.CommentBean;
import com.draledor.traveldoor.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentParser {

	public static ArrayList<CommentBean> parseComments(String rawContent,
			String appid) {
		ArrayList<CommentBean> comments = new ArrayList<CommentBean>();
		try {
			if (rawContent.length() > 0) {
				String timeStamp = AppUtils.getTimestampString();
				JSONObject json = new JSONObject(rawContent);
				JSONArray jArr = json.getJSONArray("lst_comment");
				Log.i("CommentTable", "Total Comments jArr " + jArr.length());
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject obJ = jArr.getJSONObject(i);
					if (Integer.parseInt(obJ.getString("share_flg")) == 0) {
						// The constants 0, 1 and 0 fill fields the response doesn't carry;
						// comment_id, store_id and rank arrive as text and are parsed to int.
						CommentBean comment = new CommentBean(0, Integer
								.parseInt(obJ.getString("comment_id")), obJ
								.getString("comments"), 0, Integer.parseInt(obJ
								.getString("store_id")), obJ
								.getString("user_id"), appid, timeStamp, obJ
								.getString("updated_date"),
								1, obJ
										.getString("comment_image"), Integer
										.parseInt(obJ.getString("rank")), 0,
								obJ.getString("user_name"), obJ
										.getString("user_avatar"));
						comments.add(comment);
					} else {
						CommentBean comment = new CommentBean(0, Integer
								.parseInt(obJ.getString("comment_id")), obJ
								.getString("comments"), Integer
								.parseInt(obJ.getString("store_id")), 0, obJ
								.getString("user_id"), appid, timeStamp, obJ
								.getString("updated_date"),
								1, obJ
										.getString("comment_image"), Integer
										.parseInt(obJ.getString("rank")), 0,
								obJ.getString("user_name"), obJ
										.getString("user_avatar"));
						comments.add(comment);
					}
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return comments;
	}
}
