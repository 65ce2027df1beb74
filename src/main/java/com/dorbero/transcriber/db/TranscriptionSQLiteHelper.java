/*
 * Defines the SQLite schema shared by the transcription and label data: a Transcripciones table, a
 * Labels table and a LabelsXT table pairing a label id with a transcription id. onCreate builds
 * all three on a new database, while onUpgrade brings a version 1 or 2 database up to version 3.
 * Columns gives the column names that providers use in queries and ContentValues.
 */
package com.dorbero.transcriber.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class TranscriptionSQLiteHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "DBTranscripciones";
    public static final String TABLE_T = "Transcripciones";
    public static final String TABLE_L = "Labels";
    public static final String TABLE_L_X_T = "LabelsXT";
    /**
     * Passed by TranscriptionProvider when opening; raising it triggers onUpgrade with the stored
     * version as oldVersion.
     */
    public static final int BD_VERSION_LAST = 3;
    final private String SQL_CREATE_T = "CREATE TABLE Transcripciones ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "uri TEXT, "
            + "filename TEXT, "
            + "nombreArchivo TEXT, "
            + "autor TEXT, "
            + "posicion REAL, "
            + "duracion REAL, "
            + "rate INT, "
            + "fecha LONG, "
            + "archivada BIT DEFAULT 0, "
            + "tipo INT DEFAULT 0, "
            + "texto TEXT )";
    final private String SQL_CREATE_L = "CREATE TABLE Labels ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "nombre TEXT )";
    /**
     * No keys or constraints, so a duplicate pair can be stored twice.
     */
    final private String SQL_CREATE_L_X_T = "CREATE TABLE LabelsXT ("
            + "id_l INTEGER, "
            + "id_t INTEGER)";

    public TranscriptionSQLiteHelper(Context context, String db_name, int version) {
        super(context, db_name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_T);
        db.execSQL(SQL_CREATE_L);
        db.execSQL(SQL_CREATE_L_X_T);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case ends with break, so exactly one branch runs: version 1 gains the archivada,
        // tipo and filename columns plus both label tables, version 2 gains only the label tables,
        // and any other old version is left unchanged.
        switch (oldVersion) {
            case 1:
                // The defaults give existing rows archivada 0 and tipo 0.
                db.execSQL("ALTER TABLE Transcripciones ADD archivada BIT DEFAULT 0; ");
                db.execSQL("ALTER TABLE Transcripciones ADD tipo INT DEFAULT 0; ");
                db.execSQL("ALTER TABLE Transcripciones ADD filename TEXT; ");
                db.execSQL(SQL_CREATE_L);
                db.execSQL(SQL_CREATE_L_X_T);
                break;
            case 2:
                db.execSQL(SQL_CREATE_L);
                db.execSQL(SQL_CREATE_L_X_T);
                break;
        }
    }

    public static final class Columns implements BaseColumns {
        public static final String URI = "uri";
        public static final String FILENAME = "filename";
        public static final String AUTOR = "autor";
        public static final String DURACION = "duracion";
        public static final String POSICION = "posicion";
        public static final String RATE = "rate";
        public static final String TIPO = "tipo";
        public static final String ARCHIVADO = "archivada";
        public static final String FECHA = "fecha";
        /**
         * The constant is named TITULO, but the column it names is nombreArchivo.
         */
        public static final String TITULO = "nombreArchivo";
        public static final String TEXTO = "texto";
        public static final String NOMBRE = "nombre";
        public static final String ID_LABEL = "id_l";
        public static final String ID_TRANSCRIPCION = "id_t";

        private Columns() {
        }
    }
}
