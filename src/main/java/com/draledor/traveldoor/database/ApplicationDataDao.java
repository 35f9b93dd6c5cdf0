/*
 * Removes the rows tied to one application id, one table per method, through a database handle
 * passed in at construction. Each method runs one delete whose where clause is built from the id.
 * It returns true only when at least one row was removed, so false means no row matched, not that
 * an error occurred. The methods are independent and can be called in any order. None of them
 * opens a transaction, so a caller that clears several tables and wants all or nothing must wrap
 * the calls itself.
 */
package com.draledor.traveldoor.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Deletes the rows of one application from each data table.
 */
public class ApplicationDataDao {

    /**
     * The handle is owned by the caller; this class never opens or closes it.
     */
    private final SQLiteDatabase database;

    public ApplicationDataDao(SQLiteDatabase database) {
        this.database = database;
    }

    public boolean deleteAreas(int applicationId) {
        // Example: applicationId 5 gives the clause application_id=5; if three rows are deleted,
        // delete returns 3 and the method returns true.
        return database.delete("Area", "application_id=" + applicationId, null) > 0;
    }

    public boolean deleteBookMarks(int applicationId) {
        return database.delete("BookMark", "application_id=" + applicationId, null) > 0;
    }

    public boolean deleteCategories(int applicationId) {
        return database.delete("Categories", "application_id=" + applicationId, null) > 0;
    }

    public boolean deleteComments(int applicationId) {
        return database.delete("Comments", "application_id=" + applicationId, null) > 0;
    }

    public boolean deleteCountries(int applicationId) {
        return database.delete("Country_information", "application_id=" + applicationId, null) > 0;
    }

    public boolean deleteCoupons(int applicationId) {
        return database.delete("Coupon", "application_id=" + applicationId, null) > 0;
    }

    public boolean deleteFriends(int applicationId) {
        return database.delete("Friends", "application_id=" + applicationId, null) > 0;
    }

    public boolean deleteGeneral(int applicationId) {
        return database.delete("General", "application_id=" + applicationId, null) > 0;
    }

    public boolean deleteGotCoupons(int applicationId) {
        return database.delete("Got_Coupon", "application_id=" + applicationId, null) > 0;
    }

    public boolean deleteGps(int applicationId) {
        return database.delete("Gps", "application_id=" + applicationId, null) > 0;
    }

    public boolean deleteLcoStores(int applicationId) {
        return database.delete("LCO_store", "application_id=" + applicationId, null) > 0;
    }

    public boolean deletePoints(int applicationId) {
        return database.delete("Point", "application_id=" + applicationId, null) > 0;
    }

    public boolean deleteRoutes(int applicationId) {
        return database.delete("Route", "application_id=" + applicationId, null) > 0;
    }

    public boolean deleteFeatures(int applicationId) {
        // The clause is split over two string literals but joins to the same application_id= form
        // as the other methods.
        return database.delete("Feature", "application_id"
                + "=" + applicationId, null) > 0;
    }

    public boolean deleteStores(int applicationId) {
        return database.delete("Store", "application_id=" + applicationId, null) > 0;
    }
}
