/*
 * Reads and bulk-writes the Country_information table, where rows form a parent and child tree
 * through parent_id and are scoped by application_id. insertCountries loads a downloaded list in
 * one transaction. The queries look up a row id by code, list a parent's children, and count each
 * parent's described children. The caller must close each cursor returned.
 */
package com.draledor.traveldoor.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.draledor.traveldoor.bean.CountryBean;

import java.util.ArrayList;

public class CountryDao {
    private final SQLiteDatabase database;

    public CountryDao(SQLiteDatabase database) {
        this.database = database;
    }

    // Counts, per country code, the child entries that have a description.
    public Cursor getCountryCodeCounts(int applicationId) {
        // The table is joined to itself: CountryP is the parent row and CountryC each child.
        // Example: a parent with code JP and three children, two with a non-empty discription,
        // gives the row (JP, 2). A parent with no such child gives no row, because null and empty
        // descriptions are excluded.
        String sql = "SELECT CountryP.code, COUNT(CountryP.code) FROM Country_information AS CountryP JOIN Country_information AS CountryC ON CountryP._id = CountryC.parent_id WHERE CountryP.application_id = " + applicationId + " AND CountryC.discription != ''" + " GROUP BY CountryP.code";
        return database.rawQuery(sql, null);
    }

    public Cursor getCountriesByParent(int parentId, int applicationId) {
        String sql = "SELECT name,discription from Country_information where parent_id =" + parentId + " and application_id = " + applicationId;
        return database.rawQuery(sql, null);
    }

    public Cursor getCountryIdByCode(String code, int applicationId) {
        String sql = "SELECT _id from Country_information where application_id = " + applicationId + " and code = ?";
        // The code is bound as an argument, while applicationId is joined into the SQL as a
        // number.
        return database.rawQuery(sql, new String[]{String.valueOf(code)});
    }

    public void insertCountries(ArrayList<CountryBean> countryList) {
        SQLiteStatement statement = null;
        try {
            database.beginTransaction();
            String sql = "INSERT into Country_information (_id ,code ,name ,discription ,parent_id ,application_id ,inserted_date ,updated_date) values (?, ?, ?, ?, ?, ?, ?, ?);";
            statement = database.compileStatement(sql);
            for (int i = 0; i < countryList.size(); i++) {
                CountryBean country = countryList.get(i);
                // _id is taken from the bean, so a duplicate id in the list or an id already in
                // the table makes the insert fail and rolls back the whole batch.
                statement.bindLong(1, country.getId());
                statement.bindString(2, country.getCode());
                statement.bindString(3, country.getName());
                statement.bindString(4, country.getDescription());
                statement.bindString(5, country.getParentId());
                statement.bindString(6, country.getApplicationId());
                statement.bindString(7, country.getInsertedDate());
                statement.bindString(8, country.getUpdatedDate());
                statement.execute();
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (statement != null) {
                statement.close();
            }
            try { database.endTransaction(); } catch (Exception ignored) {}
        }
    }
}
