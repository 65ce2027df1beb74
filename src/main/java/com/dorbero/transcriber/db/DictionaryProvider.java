package com.dorbero.transcriber.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.dorbero.transcriber.models.Word;
import com.dorbero.transcriber.utils.UtilExtra;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DictionaryProvider extends ContentProvider {

    private SQLiteDatabase db;

    public static final String AUTHORITY = "org.dorbero.transcriber.diccionarioprovider";

    public static final int ALL = 1;
    public static final int ONE = 2;

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/diccionario");

    public static UriMatcher URI_MATCHER = null;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, "diccionario", ALL);
        URI_MATCHER.addURI(AUTHORITY, "diccionario/#", ONE);

    }

    @Override
    public boolean onCreate() {
        DictionarySQLiteHelper dbHelper = new DictionarySQLiteHelper(getContext(), DictionarySQLiteHelper.DB_NAME, DictionarySQLiteHelper.BD_VERSION_LAST);
        db = dbHelper.getWritableDatabase();

        return (db == null) ? false : db.isOpen();
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
        case ALL:
            return "vnd.android.cursor.dir/vnd.org.dorbero.transcriber.diccionario";
        case ONE:
            return "vnd.android.cursor.item/vnd.org.dorbero.transcriber.diccionario";
        default:
            throw new IllegalArgumentException("INVALID_URI: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        queryBuilder.setTables(DictionarySQLiteHelper.TABLE);

        switch (URI_MATCHER.match(uri)) {
        case ALL:

            break;
        case ONE:
            // extraemos el id para agregar a la sentencia
            queryBuilder.appendWhere(DictionarySQLiteHelper.Columns.ID + "=" + uri.getPathSegments().get(1));
            break;
        default:
            throw new IllegalArgumentException("INVALID_URI: " + uri);
        }

        Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        return c;

    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(DictionarySQLiteHelper.TABLE, null, values);
        if (id <= 0)
            throw new SQLException("INSERT_ERROR: " + uri);

        return ContentUris.withAppendedId(CONTENT_URI, id);

    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        String id;

        switch (URI_MATCHER.match(uri)) {
        case ALL:
            // Si se borran todos los elemento se hace directamente
            break;
        case ONE:
            id = uri.getPathSegments().get(1);

            // Si where es nulo o vacio
            if (TextUtils.isEmpty(where))
                where = DictionarySQLiteHelper.Columns.ID + " = " + id;
            else
                where = DictionarySQLiteHelper.Columns.ID + " = " + id + " AND (" + where + ")";

            break;
        default:
            throw new IllegalArgumentException("INVALID_URI: " + uri);
        }

        int deletedReg = db.delete(DictionarySQLiteHelper.TABLE, where, whereArgs);
        return deletedReg;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        String id;

        switch (URI_MATCHER.match(uri)) {
        case ALL:
            break;
        case ONE:
            // Se recoge el identificado
            id = uri.getPathSegments().get(1);

            // Si where es nulo o vacio
            if (TextUtils.isEmpty(where))
                where = DictionarySQLiteHelper.Columns.ID + " = " + id;
            else
                where = DictionarySQLiteHelper.Columns.ID + " = " + id + " AND (" + where + ")";

            break;
        default:
            throw new IllegalArgumentException("INVALID_URI: " + uri);
        }

        return db.update(DictionarySQLiteHelper.TABLE, values, where, whereArgs);
    }

    public static Word toWord(Cursor cursor){

        int     id      = cursor.getInt(cursor.getColumnIndex(DictionarySQLiteHelper.Columns.ID));
        String  patron  = cursor.getString(cursor.getColumnIndex(DictionarySQLiteHelper.Columns.PATRON));
        String  reemplazo = cursor.getString(cursor.getColumnIndex(DictionarySQLiteHelper.Columns.REEMPLAZO));
        Date    fecha   = new Date(cursor.getLong(cursor.getColumnIndex(DictionarySQLiteHelper.Columns.FECHA)));

        return new Word(id, patron, reemplazo, fecha);
    }

    public static ContentValues toContentValues(Word word){
        ContentValues cv = new ContentValues();
        cv.put(DictionarySQLiteHelper.Columns.PATRON    , word.getPatron());
        cv.put(DictionarySQLiteHelper.Columns.REEMPLAZO , word.getReemplazo());
        cv.put(DictionarySQLiteHelper.Columns.NIVEL     , word.getNivel());
        cv.put(DictionarySQLiteHelper.Columns.FECHA     , word.getFecha().getTime());

        return cv;
    }

    /**
     * Get a word list from data base
     * @param cr        ContentResolver to connect with data base
     * @param where     Where sentence (sql) to filter the data
     * @param whereArgs Where arguments (arguments for where sentence)
     * @param sortOder  Sort order (sql sentence)
     * @param search    String for search in patron value
     * @return List of the words found
     */
    private static ArrayList<Word> getWordListDB(ContentResolver cr, String where, String[] whereArgs, String sortOder, String search){
        ArrayList<Word> wordList = new ArrayList<Word>();

        String sql = where;
        List<String> args = new ArrayList<String>();

        for(String arg : whereArgs)
            args.add(arg);

        if(!search.isEmpty()) {
            args.add("%" + UtilExtra.bindLikeQuery(search) + "%");
            sql += ((sql.isEmpty()) ? "" : " AND ") + DictionarySQLiteHelper.Columns.PATRON + " LIKE ? ESCAPE '\\'";
        }

        String[] argumentos = new String[args.size()]; args.toArray(argumentos);
        Cursor c = cr.query(CONTENT_URI, null, sql, argumentos, sortOder);

        if (c != null) {
            if (c.moveToFirst()) {

                do {
                    Word v = toWord(c);
                    if(!search.isEmpty())
                        v.setSpan(search);

                    wordList.add(v);
                } while (c.moveToNext());
            }
            c.close();
        }
        return wordList;
    }

    /**
     * Get a wordlist from database
     * @param cr ContentResolver
     * @param sortOrder Sort order (sql sentence)
     * @param search String for search in patron value
     * @return List of the words found
     */
    public static ArrayList<Word> getWordList(ContentResolver cr, String sortOrder, String search){
        return getWordListDB(cr, "", new String[] {}, sortOrder, search);
    }

    /**
     * Add a word to database
     * @param cr      ContentResolver
     * @param word    Word to insert
     * @return Identifier of the word in database
     */
    public static int addWord(ContentResolver cr, Word word){
        Uri uri;
        uri = cr.insert(CONTENT_URI, toContentValues(word) );

        return Integer.parseInt(uri.getPathSegments().get(1));
    }

    /**
     * Get a word from data base
     * @param cr ContentResolver to connect with data base
     * @param id Identifier of the word to search
     * @return Instance of Word search. Null if there isn't it.
     */
    public static Word getWord(ContentResolver cr, int id){
        Word word= null;

        Uri uri = Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));

        Cursor c = cr.query(uri, null, null, null, null);

        if (c != null) {
            if (c.moveToFirst())
                word = toWord(c);
            c.close();
        }

        return word;
    }

    /**
     * Get the first word which matching with the sentence. Detect duplicate keys.
     * @param cr ContentResolver to connect with data base
     * @param patron Key to check
     * @return Instance of Word search. Null if there isn't it.
     */
    public static Word getWordByPatron(ContentResolver cr, String patron){
        Word word = null;

        String sentence = DictionarySQLiteHelper.Columns.PATRON + "==? ";
        Cursor c = cr.query(CONTENT_URI, null, sentence, new String[] {patron}, null);

        if (c != null) {
            if (c.moveToFirst())
                word = toWord(c);
            c.close();
        }

        return word;
    }

    /**
     * Update a word
     * @param cr ContentResolver to connect with data base
     * @param word Word to update
     */
    public static void update(ContentResolver cr, Word word){

        Uri uri = Uri.withAppendedPath(CONTENT_URI, String.valueOf(word.getId()));
        cr.update(uri, toContentValues(word), null, null);

    }

    /**
     * Delete a word of database
     * @param cr ContentResolver to connect with data base
     * @param id Identifier of the word
     */
    public static void deleteWord(ContentResolver cr, int id){

        Uri uri = Uri.parse(CONTENT_URI + "/" + id);
        cr.delete(uri, null, null);

    }

    /**
     * Delete all words of database
     * @param cr ContentResolver to connect with data base
     */
    public static void deleteAll(ContentResolver cr){
        Uri uri = Uri.parse(CONTENT_URI.toString());
        cr.delete(uri, null, null);

    }

}
