/*
 * Wraps the app's SQLite database as static helpers. Tables are created and dropped from the
 * statement lists in TABLES, rows go in from column maps, and queries come back as DataBaseObject
 * rows keyed by the requested column names. One shared helper is opened against
 * TOOLS.applicationContext and is rebuilt when that context object changes. Every select returns
 * null rather than an empty list when nothing matches, so callers must check for null.
 */
package com.calrerel.medical.idetec.docspuebla.managers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calrerel.medical.idetec.docspuebla.commons.TABLES;
import com.calrerel.medical.idetec.docspuebla.commons.TOOLS;

import java.util.ArrayList;
import java.util.Map;

/**
 * The local SQLite copy: the tables of TABLES, read and written by name. A select returns null
 * when no row matches.
 */
public class DataBaseMethods extends SQLiteOpenHelper {

    private static DataBaseMethods helper;
    private final Context context;

    private DataBaseMethods(Context context) {
        super(context, TABLES.SQL_LITE_DB_NAME, null, TABLES.SQL_LITE_VERSION);
        this.context = context;
    }

    // One helper for the context that TOOLS holds, made again when TOOLS gets another one
    private static synchronized SQLiteDatabase database() {
        // The check is by reference: any different context object closes the old helper and opens
        // a new one.
        if (helper == null || helper.context != TOOLS.applicationContext) {
            if (helper != null)
                helper.close();
            helper = new DataBaseMethods(TOOLS.applicationContext);
        }
        // SQLiteOpenHelper keeps the opened database, so repeated calls reuse it rather than
        // reopening the file.
        return helper.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // TABLES supplies one statement per line, and execSQL runs one statement at a time; blank
        // lines are skipped.
        for (String query : TABLES.getCreationQuery().split("\n"))
            if (query.trim().length() > 0)
                db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops the tables and recreates them, so every locally stored row is
        // lost.
        for (String query : TABLES.getDeletionQuery().split("\n"))
            db.execSQL(query);
        onCreate(db);
    }

    // Stores the row, replacing the one with the same ide
    public static void insertValues(String table, Map<String, String> content) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, String> column : content.entrySet())
            values.put(column.getKey(), column.getValue());
        database().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void deleteAllValues(String table) {
        database().delete(table, null, null);
    }

    /**
     * Same filter as selectAllWithId, plus a sort order. The column name goes into the SQL text,
     * while the value is bound as a parameter.
     */
    public static ArrayList<DataBaseObject> selectAll(String table, String[] columns, String column, String value, String orderBy) {
        return select(table, columns, column + " = ?", new String[]{value}, orderBy);
    }

    public static ArrayList<DataBaseObject> selectAllFrom(String table, String[] columns, String orderBy) {
        return select(table, columns, null, null, orderBy);
    }

    public static ArrayList<DataBaseObject> selectAllWithId(String table, String[] columns, String column, String value) {
        return select(table, columns, column + " = ?", new String[]{value}, null);
    }

    // A null value matches no row, as "column = NULL" in SQL
    private static ArrayList<DataBaseObject> select(String table, String[] columns, String where, String[] values, String orderBy) {
        if (values != null && values[0] == null)
            return null;
        ArrayList<DataBaseObject> rows = new ArrayList<>();
        Cursor cursor = database().query(table, columns, where, values, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                DataBaseObject row = new DataBaseObject();
                // The query returns the columns in the order given, so index i matches columns[i];
                // columns must not be null here.
                for (int i = 0; i < columns.length; i++)
                    row.content.put(columns[i], cursor.getString(i));
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows.isEmpty() ? null : rows;
    }
}
