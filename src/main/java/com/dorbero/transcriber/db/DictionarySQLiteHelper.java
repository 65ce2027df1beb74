/*
 * Creates the SQLite dictionary table when the database is first opened and supplies the table,
 * database and column names that DictionaryProvider uses for its queries.
 */
package com.dorbero.transcriber.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DictionarySQLiteHelper extends SQLiteOpenHelper {
    public static final String TABLE = "Diccionario";
    public static final String DB_NAME = "DBDiccionario";

    public static final int BD_VERSION_LAST = 1;

    /**
     * _id is an AUTOINCREMENT key, so ids of deleted rows are not reused; fecha holds the
     * milliseconds the provider stores from Date.getTime.
     */
    private final String SQL_CREATE = "CREATE TABLE " + TABLE + " (" + Columns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + Columns.PATRON
            + " TEXT, " + Columns.REEMPLAZO + " TEXT, " + Columns.NIVEL  + " INTEGER, " + Columns.FECHA + " LONG )";


    public DictionarySQLiteHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE);
    }

    /**
     * With BD_VERSION_LAST at 1 no upgrade is triggered, and this method leaves the existing table
     * as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public static final class Columns implements BaseColumns {
        public static final String ID = "_id";
        public static final String PATRON = "patron";
        public static final String REEMPLAZO = "reemplazo";
        public static final String NIVEL = "nivel";
        public static final String FECHA = "fecha";

        private Columns() {
        }
    }
}
