/*
 * Keeps a local SQLite table of pairs of retailer id and store instructions text. SaveInstructions
 * adds a pair when its optOut flag is true and removes it when false, and isOptOut reports whether
 * a pair is stored. Both methods open the database through the helper and close it before
 * returning. Any change of version drops the table and recreates it empty.
 */
package com.driver.jolt.joltdriver.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database extends SQLiteOpenHelper {
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String NUMERIC_TYPE = " NUMERIC";
    private static final String COMMA_SEP = ",";
    private static final String INTEGER_UNIQUE_TYPE = " INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE";
    private static final String TERMINATOR = "; ";
    /**
     * onUpgrade runs these statements before it recreates the table, so each table listed here
     * loses its rows on a version change.
     */
    private static final String[] SQL_DROP_TABLES = { "DROP TABLE IF EXISTS tblInstructions; " };
    public static final String DATABASE_NAME = "jolt1" + ".db";
    /**
     * Raising this makes the helper call onUpgrade on an existing database file, which drops
     * tblInstructions and every stored pair.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String TABLE_NAME_INSTRUCTIONS = "tblInstructions";
    public static final String COLUMN_NAME_ENTRY_ID = "_id";
    public static final String COLUMN_NAME_RETAILER_ID = "retailer_id";
    public static final String COLUMN_NAME_STORE_INSTRUCTIONS = "store_instructions";
    /**
     * Expands to CREATE TABLE IF NOT EXISTS tblInstructions (_id INTEGER PRIMARY KEY AUTOINCREMENT
     * UNIQUE,retailer_id TEXT,store_instructions TEXT); so running it on an existing table does
     * nothing.
     */
    private static final String SQL_CREATE_TABLE_INSTRUCTIONS= "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_INSTRUCTIONS + " (" +
            COLUMN_NAME_ENTRY_ID + INTEGER_UNIQUE_TYPE + COMMA_SEP +
            COLUMN_NAME_RETAILER_ID + TEXT_TYPE + COMMA_SEP +
            COLUMN_NAME_STORE_INSTRUCTIONS + TEXT_TYPE + ")" +
            TERMINATOR;

    /**
     * Selects all three columns, and isOptOut appends its WHERE clause to it.
     */
    private static final String SQL_VIEW_INSTRUCTIONS = "SELECT "+
            COLUMN_NAME_ENTRY_ID + COMMA_SEP +
            COLUMN_NAME_RETAILER_ID + COMMA_SEP +
            COLUMN_NAME_STORE_INSTRUCTIONS +
            " FROM " +  TABLE_NAME_INSTRUCTIONS;

    private Context context;

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE_INSTRUCTIONS);

    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
        for (String statement : SQL_DROP_TABLES) {
            db.execSQL(statement);
        }
        onCreate(db);
    }

    /**
     * Downgrades go the same way as upgrades and wipe the table, where the helper's default would
     * refuse to open the database.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Returns true when at least one row holds exactly this retailer id and instructions text. The
     * = match on TEXT is case sensitive.
     */
    public boolean isOptOut(String notesOrInstructions, String retailerId) {
        SQLiteDatabase db = this.getReadableDatabase();
        // String.valueOf keeps null arguments matching the text "null" instead of failing to bind
        Cursor cursor = db.rawQuery(SQL_VIEW_INSTRUCTIONS + " Where retailer_id = ? AND " +COLUMN_NAME_STORE_INSTRUCTIONS +" = ?",
                new String[] { String.valueOf(retailerId), String.valueOf(notesOrInstructions) });

        boolean exists = (cursor.moveToFirst());
        cursor.close();
        db.close();
        return exists;
    }

    public boolean SaveInstructions(String notesOrInstructions, String retailerId, boolean optOut)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_RETAILER_ID, retailerId);
        values.put(COLUMN_NAME_STORE_INSTRUCTIONS, notesOrInstructions);
        // Rows are matched on both retailer id and instructions text, the same pair that isOptOut
        // looks up. An opt-out inserts the pair when no row holds it yet; opting back in deletes it.
        String whereClause = COLUMN_NAME_RETAILER_ID + " = ? AND "+ COLUMN_NAME_STORE_INSTRUCTIONS + " = ?";
        String[] whereArgs = new String[] { retailerId, notesOrInstructions };
        // update writes the same values back and returns the number of matched rows, so zero means
        // the pair is absent and gets inserted. Repeated opt-outs therefore never add a second
        // row.
        if (!optOut)
            db.delete(TABLE_NAME_INSTRUCTIONS, whereClause, whereArgs);
        else if (db.update(TABLE_NAME_INSTRUCTIONS, values, whereClause, whereArgs) == 0)
            db.insert(TABLE_NAME_INSTRUCTIONS, null, values);

        db.close();

        // The result is true whatever delete, update or insert reported.
        return true;
    }


}
