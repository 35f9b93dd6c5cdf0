/*
 * Reads and writes rows of the Comments table through a handle passed in at construction. It
 * covers single inserts and updates keyed by comment_id or the local _id, batch inserts of
 * downloaded comments, and queries that return raw cursors for averages, sharing and listings.
 * Comments written offline follow a path: insertOfflineComment stores a row with isDraft 1,
 * getDraftComments finds such rows, and the static markCommentUploaded clears the flag later.
 * Deletion can be two-step: markCommentsDeleted flags a store's rows, then purgeDeletedComments
 * removes them. The caller must close each cursor returned.
 */
package com.draledor.traveldoor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.draledor.traveldoor.bean.CommentBean;
import com.draledor.traveldoor.utils.AppUtils;

import java.util.ArrayList;

public class CommentDao {
    public static final String TAG = CommentDao.class.getSimpleName();
    private final SQLiteDatabase database;

    public CommentDao(SQLiteDatabase database) {
        this.database = database;
    }

    // Marks a draft comment row as posted and stores the comment id it was given.
    public static void markCommentUploaded(DatabaseHelper database, int commentRowId, int serverCommentId, String timestamp) {
        // Unlike the instance methods, this one gets the handle from the helper and closes it
        // afterwards; a later user must call getDatabase again, which reopens it.
        SQLiteDatabase db = database.getDatabase();
        ContentValues values = new ContentValues();
        // isDeleted is reset as well as isDraft, so after upload the row no longer matches
        // purgeDeletedComments.
        values.put("isDeleted", 0);
        values.put("isDraft", 0);
        values.put("comment_id", serverCommentId);
        values.put("updated_date", timestamp);
        // The row is matched by the local _id because a draft is inserted without a comment_id.
        db.update("Comments", values, "_id = " + commentRowId, null);
        database.closeDatabase();
    }

    /**
     * Matches on comment_id and returns the number of rows changed; 0 means no comment has that
     * id, and nothing is inserted in that case. Flags such as share_flag and isDraft keep their
     * values.
     */
    public int updateCommentContent(int commentId, String content, String imageRelativePath, float rating, int recommendedTemp, String updatedDate) {
        ContentValues values = new ContentValues();
        values.put("comment", content);
        values.put("image_name", imageRelativePath);
        // rank_temp is a real column, so a fractional rating such as 3.5 is kept as 3.5.
        values.put("rank_temp", rating);
        values.put("recommended_temp", recommendedTemp);
        values.put("updated_date", updatedDate);
        return database.update("Comments", values, "comment_id = " + commentId, null);
    }

    /**
     * Returns the new _id, or -1 when insert fails. isDraft is not set here, so getDraftComments
     * never returns this row.
     */
    public long insertComment(int applicationId, int lcoStoreId, int accountId, int commentId, String comment, int rate, String updatedDate) {
        Log.d(TAG, "updateComments: " + applicationId + ", " + lcoStoreId + ", " + commentId + ", " + comment + ", " + rate + ", " + updatedDate);
        ContentValues values = new ContentValues();
        values.put("isDeleted", 0);
        values.put("application_id", applicationId);
        values.put("lco_store_id", lcoStoreId);
        values.put("account_id", accountId);
        values.put("comment_id", commentId);
        values.put("comment", comment);
        values.put("rank_temp", rate);
        values.put("updated_date", updatedDate);
        return database.insert("Comments", null, values);
    }

    // Stores a comment written while offline as a draft.
    public long insertOfflineComment(int applicationId, int lcoStoreId, int accountId, String comment, int rate) {
        Log.d(TAG, "createOfflineComment: " + applicationId + ", " + lcoStoreId + ", " + comment + ", " + rate);
        ContentValues values = new ContentValues();
        values.put("isDeleted", 0);
        // comment_id is left unset, which is why markCommentUploaded later finds this row by _id.
        values.put("isDraft", 1);
        values.put("application_id", applicationId);
        values.put("lco_store_id", lcoStoreId);
        values.put("account_id", accountId);
        values.put("comment", comment);
        values.put("rank_temp", rate);
        // The timestamp is taken from AppUtils at insert time rather than passed in by the caller.
        values.put("updated_date", AppUtils.getFormattedTime(true));
        return database.insert("Comments", null, values);
    }

    // Updates the comment with the given id, or inserts it when no row matched.
    public long upsertComment(int lcoStoreId, int commentId, String comment, int rate, String updatedDate) {
        Log.d(TAG, "updateComments: " + lcoStoreId + ", " + commentId + ", " + comment + ", " + rate + ", " + updatedDate);
        ContentValues values = new ContentValues();
        values.put("isDeleted", 0);
        values.put("lco_store_id", lcoStoreId);
        values.put("comment_id", commentId);
        values.put("comment", comment);
        values.put("rank_temp", rate);
        values.put("updated_date", updatedDate);
        // Example: commentId 42 matching one row gives rows 1, which is returned; no match leads
        // to an insert, and its new _id or -1 is returned instead. The result is therefore a row
        // count after an update and a row id after an insert.
        int rows = database.update("Comments", values, "comment_id = " + commentId, null);
        if (rows == 0) {
            // The same values are inserted, so application_id and account_id stay unset on a row
            // created here.
            return database.insert("Comments", null, values);
        }
        return rows;
    }

    /**
     * Every column of a server record is written here, with account_id and application_id as text,
     * matching their text columns; image_name is stored as given.
     */
    public long insertCommentRecord(int comment_id, String comment, int store_id, int lco_store_id, String account_id, String application_id, String inserted_date, String updated_date, int share_flag, String image_name, int rank_temp, int recommended_temp, String user_name, String user_avatar) {
        ContentValues values = new ContentValues();
        values.put("comment_id", comment_id);
        values.put("comment", comment);
        values.put("store_id", store_id);
        values.put("lco_store_id", lco_store_id);
        values.put("account_id", account_id);
        values.put("application_id", application_id);
        values.put("inserted_date", inserted_date);
        values.put("updated_date", updated_date);
        values.put("share_flag", share_flag);
        values.put("image_name", image_name);
        values.put("rank_temp", rank_temp);
        values.put("recommended_temp", recommended_temp);
        values.put("user_name", user_name);
        values.put("user_avatar", user_avatar);
        return database.insert("Comments", null, values);
    }

    public Cursor getAverageRatingByStoreAll() {
        // Returns one row per lco_store_id with its average rank_temp. Example: ratings 4 and 5
        // for store 7 give the row (7, 4.5). Null ratings are ignored by avg.
        String sql = "SELECT lco_store_id, avg(rank_temp) FROM Comments GROUP BY lco_store_id";
        return database.rawQuery(sql, null);
    }

    public Cursor getAverageRating(int lcoStoreId) {
        // Always yields one row; when no comment matches, the average is null, not 0.
        String sql = "SELECT AVG(rank_temp) FROM Comments WHERE lco_store_id = " + lcoStoreId;
        return database.rawQuery(sql, null);
    }

    public Cursor getCommentsByStoreAndAccount(int lcoStoreId, int accountId) {
        String sql = "SELECT * FROM Comments where lco_store_id = " + lcoStoreId + " and account_id = " + accountId;
        return database.rawQuery(sql, null);
    }

    /**
     * Inserts the whole list in one transaction. An exception on any row is caught and printed,
     * setTransactionSuccessful is skipped, and endTransaction rolls back every row inserted so
     * far. The call therefore stores all comments or none, and it reports a failure only through
     * the printed stack trace.
     */
    public void insertCommentList(ArrayList<CommentBean> commentList) {
        SQLiteStatement statement = null;
        try {
            database.beginTransaction();
            // One compiled statement is reused for every row; all 14 positions are bound each
            // time, so no value carries over from the previous row.
            String sql = "INSERT into Comments (comment_id ,comment ,store_id ,lco_store_id ,account_id ,application_id ,inserted_date ,updated_date ,share_flag ,image_name ,rank_temp ,recommended_temp ,user_name ,user_avatar) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
            statement = database.compileStatement(sql);
            for (int i = 0; i < commentList.size(); i++) {
                CommentBean comment = commentList.get(i);
                // The image name is stored without its extension, unlike insertCommentRecord.
                String imageName = new AppUtils().removeExtension(comment.getImageName());
                statement.bindLong(1, comment.getCommentId());
                // bindString rejects a null value, so a comment with any null string field aborts
                // and rolls back the whole batch.
                statement.bindString(2, comment.getComment());
                statement.bindLong(3, comment.getStoreId());
                statement.bindLong(4, comment.getLcoStoreId());
                statement.bindString(5, comment.getAccountId());
                statement.bindString(6, comment.getApplicationId());
                statement.bindString(7, comment.getInsertedDate());
                statement.bindString(8, comment.getUpdatedDate());
                statement.bindLong(9, comment.getShareFlag());
                statement.bindString(10, imageName);
                statement.bindLong(11, comment.getRankTemp());
                statement.bindLong(12, comment.getRecommendedTemp());
                statement.bindString(13, comment.getUserName());
                statement.bindString(14, comment.getUserAvatar());
                statement.execute();
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (statement != null) {
                statement.close();
            }
            // endTransaction must run even after a failure to finish the transaction; its own
            // exceptions are swallowed so that the finally block cannot throw.
            try { database.endTransaction(); } catch (Exception ignored) {}
        }
    }

    public Cursor getDistinctLcoStoreIds() {
        String sql = "SELECT distinct lco_store_id from Comments";
        return database.rawQuery(sql, null);
    }

    public Cursor getAverageRatingByStore(int storeId) {
        String sql = "SELECT AVG(rank_temp) from Comments where store_id = " + storeId;
        return database.rawQuery(sql, null);
    }

    public Cursor getDistinctStoreIds() {
        String sql = "SELECT distinct store_id from Comments";
        return database.rawQuery(sql, null);
    }

    public Cursor getAverageRatingByLcoStore(int lcoStoreId) {
        String sql = "SELECT AVG(rank_temp) from Comments where lco_store_id = " + lcoStoreId;
        return database.rawQuery(sql, null);
    }

    public Cursor getDraftComments() {
        // The flag is passed as the bound argument '1'; rows whose isDraft is 0 or null are
        // excluded.
        String[] args = {String.valueOf(1)};
        return database.query("Comments", null, "isDraft = ?", args, null, null, null);
    }

    public Cursor getCommentRecord(int commentId) {
        String sql = "SELECT * from Comments where comment_id =" + commentId;
        return database.rawQuery(sql, null);
    }

    // Types 0 and 1 only take unshared comments that belong to a store.
    public Cursor getCommentsForSharing(int type) {
        String sql;
        // Example: type 1 returns only unshared rows whose lco_store_id is set and not 0; type 2
        // also returns unshared rows whose lco_store_id is 0 or null.
        if (type == 0 || type == 1) {
            sql = "SELECT * FROM Comments where lco_store_id != 0 and share_flag = 0";
        } else {
            sql = "SELECT * FROM Comments where share_flag = 0";
        }
        return database.rawQuery(sql, null);
    }

    public Cursor getCommentById(int commentId) {
        String sql = "SELECT * FROM Comments where comment_id = " + commentId;
        return database.rawQuery(sql, null);
    }

    public Cursor getUnsharedCommentsByLcoStore(int lcoStoreId) {
        String sql = "SELECT * FROM Comments where lco_store_id = " + lcoStoreId + " and share_flag = 0";
        return database.rawQuery(sql, null);
    }

    public Cursor getCommentSummaries(int storeId) {
        // The id is matched against lco_store_id, not store_id. updated_date is text, so rows are
        // ordered by string comparison in ascending order.
        String selectQuery = "SELECT comment, user_name, rank_temp, user_avatar, image_name, share_flag, recommended_temp, updated_date, comment_id FROM Comments WHERE lco_store_id =" + storeId + " ORDER BY updated_date";
        return database.rawQuery(selectQuery, null);
    }

    public Cursor getCommentTexts(int lcoStoreId) {
        // Rows with an empty comment are skipped; a null comment is skipped as well, since null <>
        // '' is not true.
        String selectQuery = "SELECT comment FROM Comments WHERE lco_store_id =" + lcoStoreId + " AND comment <> ''";
        return database.rawQuery(selectQuery, null);
    }

    public boolean deleteUnsharedComments(int lcoStoreId) {
        // Shared comments of the store are kept; returns true only when at least one unshared row
        // was removed.
        return database.delete("Comments", "lco_store_id=" + lcoStoreId + " and share_flag = 0", null) > 0;
    }

    public boolean deleteCommentsByLcoStore(int lcoStoreId) {
        return database.delete("Comments", "lco_store_id=" + lcoStoreId, null) > 0;
    }

    public Cursor getCommentImages(int lcoStoreId) {
        // The separator before WHERE is a tab character, which SQL accepts as whitespace.
        String selectQuery = "SELECT image_name FROM Comments\tWHERE lco_store_id = " + lcoStoreId;
        return database.rawQuery(selectQuery, null);
    }

    public void markCommentsDeleted(int lcoStoreId) {
        ContentValues values = new ContentValues();
        values.put("isDeleted", 1);
        // This only sets the flag; rows stay in the table until purgeDeletedComments removes them.
        database.update("Comments", values, "lco_store_id=?", new String[]{String.valueOf(lcoStoreId)});
    }

    public boolean purgeDeletedComments(int lcoStoreId) {
        // Removes only rows that are both flagged and belong to the given store, so the store's
        // unflagged comments and other stores' comments survive.
        return database.delete("Comments", "isDeleted=? AND lco_store_id=?", new String[]{String.valueOf(1), String.valueOf(lcoStoreId)}) > 0;
    }
}
