/*
 * Replaces the whole APN table with a fixed list of five provider and APN pairs, running the
 * delete and insert in one transaction.
 */
package it.galvezo.easysetup.dao;

import android.database.sqlite.SQLiteDatabase;

import it.galvezo.easysetup.dao.entity.kpt.Apn;

/**
 * SQL methods to update default data on existing rows
 */
public class DBDefaults {


    public static void updateApnTable(final SQLiteDatabase database) {

        String sql = "DELETE FROM " + Apn.TABLE_NAME;
        // The explicit _id values 1 to 5 cannot clash with existing rows, because the delete runs
        // first.
        String query = "INSERT INTO " + Apn.TABLE_NAME +
                "(_id,provider,apn)" +
                " VALUES ('1', 'Telit', 'internetm2m.air.com'), " +
                "('2', 'Tim', 'ibox.tim.it'), " +
                "('3', 'Omnitel', 'web.omnitel.it'), " +
                "('4', 'Wind', 'internet.wind'), " +
                "('5', 'Telit2', 'nxt17.net');";

        database.beginTransaction();
        try {
            database.execSQL(sql);
            database.execSQL(query);
            database.setTransactionSuccessful();
        } finally {
            // If either execSQL throws, setTransactionSuccessful is skipped, so this rolls back
            // and the old rows stay.
            database.endTransaction();
        }
    }
}
