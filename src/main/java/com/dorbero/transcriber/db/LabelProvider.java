/*
 * Exposes the label table through a content provider and wraps it in static helpers that convert
 * between cursors, ContentValues and Label objects. Each provider call is routed by URI_MATCHER,
 * either to every row or to one row picked by the numeric id at the end of the URI, and then runs
 * against the database handle opened in onCreate. The static helpers only go through a
 * ContentResolver, so they reach this table through the provider rather than opening the database
 * themselves. Deleting labels also removes their link rows through LabelXTProvider, so both tables
 * change together.
 */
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

import com.dorbero.transcriber.models.Label;
import com.dorbero.transcriber.utils.UtilExtra;

import java.util.ArrayList;
import java.util.List;

public class LabelProvider extends ContentProvider {

    public static final String AUTHORITY = "org.dorbero.transcriber.labelprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/label");

    public static final int ALL = 1;
    public static final int ONE = 2;

    /**
     * Matches "label" to ALL and "label/#" (digits only) to ONE. Any other URI gives NO_MATCH,
     * which getType, query, delete and update turn into IllegalArgumentException; insert never
     * consults it.
     */
    public static UriMatcher URI_MATCHER = null;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, "label", ALL);
        URI_MATCHER.addURI(AUTHORITY, "label/#", ONE);
    }

    /**
     * Opened once in onCreate and shared by every later provider call.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        TranscriptionSQLiteHelper dbhelper = new TranscriptionSQLiteHelper(getContext(), TranscriptionSQLiteHelper.DB_NAME, TranscriptionSQLiteHelper.BD_VERSION_LAST);
        db = dbhelper.getWritableDatabase();

        return (db != null && db.isOpen());
    }

    @Override
    public String getType(Uri uri) {

        switch (URI_MATCHER.match(uri)) {
            case ALL:
                return "vnd.android.cursor.dir/vnd.org.dorbero.transcriber.label";

            case ONE:
                return "vnd.android.cursor.item/vnd.org.dorbero.transcriber.label";

            default:
                throw new IllegalArgumentException("INVALID_URI: "+uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("Labels");

        switch (URI_MATCHER.match(uri)) {
            case ONE:
                // For ".../label/5" the path segments are ["label", "5"], so this adds _id=5,
                // which the builder ANDs with any selection the caller passes.
                qb.appendWhere("_id="+uri.getPathSegments().get(1));
                break;
            case ALL:
                break;

            default:
                throw new IllegalArgumentException("INVALID_URI: "+uri);

        }

        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The URI is not matched here. SQLiteDatabase.insert returns -1 on failure, so any id that
        // is not positive raises SQLException and callers never receive a null URI.
        long id = db.insert("Labels", null, values);
        if (id > 0) {
            return ContentUris.withAppendedId(CONTENT_URI, id);

        }

        throw new SQLException("INSERT_ERROR: "+ uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;

        switch (URI_MATCHER.match(uri)) {
            case ALL:
                // ALL keeps the caller's selection as given; with a null selection
                // SQLiteDatabase.delete removes every row, which deleteAll relies on.
                break;
            case ONE:
                String id = uri.getPathSegments().get(1);
                if (TextUtils.isEmpty(selection)) {
                    selection = "_id = "+id;
                } else {
                    // The caller's clause is parenthesised so an OR inside it cannot widen the
                    // match: id 5 with "a=1 OR b=2" becomes "_id = 5 AND (a=1 OR b=2)".
                    selection = "_id = "+id+" AND ("+selection+")";
                }
                break;
            default:
                throw new IllegalArgumentException("INVALID_URI: "+uri);

        }


        count = db.delete("Labels", selection, selectionArgs);

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;

        switch (URI_MATCHER.match(uri)) {
            case ALL:
                break;
            case ONE:
                String id = uri.getPathSegments().get(1);
                if (TextUtils.isEmpty(selection)) {
                    selection = "_id = "+id;
                } else {
                    selection = "_id = "+id+" AND ("+selection+")";
                }
                break;
            default:
                throw new IllegalArgumentException("INVALID_URI: "+uri);

        }


        // Same routing as delete: a ONE URI limits the update to one row, and ALL with a null
        // selection updates every row.
        count = db.update("Labels", values, selection, selectionArgs);

        return count;
    }


    /**
     * Reads the row the cursor currently points at by column name, so the cursor must be on a row
     * and its projection must include _id and nombre.
     */
    public static Label toLabel(Cursor cursor){
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        String nombre = cursor.getString(cursor.getColumnIndex("nombre"));

        return new Label(id, nombre);
    }

    /**
     * Only the name is put, so an insert lets the database assign the id and an update leaves the
     * row's id unchanged.
     */
    public static ContentValues toContentValues(Label label){
        ContentValues values = new ContentValues();
        values.put("nombre", label.getName());

        return values;
    }

    /**
     * None of selection, selectionArgs or busqSpan may be null, because each is iterated or
     * checked with isEmpty; the callers shown pass "" and an empty array.
     */
    private static ArrayList<Label> getLabelListDB(ContentResolver cr, String selection,
                                                String[] selectionArgs, String orderBy, String busqSpan){
        ArrayList<Label> labels = new ArrayList<Label>();

        List<String> argsList = new ArrayList<>();
        for (String str :selectionArgs) {
            argsList.add(str);
        }

        String where = "";

        // Example: busqSpan "ab" with an empty selection gives the where clause "nombre LIKE ?
        // ESCAPE '\'" and one argument made of % plus bindLikeQuery("ab") plus %, which matches
        // the text anywhere in the name.
        if (!busqSpan.isEmpty()){
            argsList.add("%" + UtilExtra.bindLikeQuery(busqSpan)+"%");

            if (!selection.isEmpty()) {
                where = " AND ";
            }

            where = where + "nombre LIKE ? ESCAPE '\\'";
        }

        String[] selArgsList = new String[argsList.size()];
        argsList.toArray(selArgsList);

        Cursor c = cr.query(CONTENT_URI, null, selection + where,
                selArgsList, orderBy);

        if (c!=null) {
            if (c.moveToFirst()) {
                do {
                    Label label = toLabel(c);
                    // The search text is stored on each result only when a search was run.
                    if (!busqSpan.isEmpty()){
                        label.setSpan(busqSpan);
                    }
                    labels.add(label);
                } while (c.moveToNext());
            }

            c.close();
        }

        return labels;
    }

    public static ArrayList<Label> getLabelList(ContentResolver cr, String orderBy, String busqSpan){
        return getLabelListDB(cr, "", new String[0], orderBy, busqSpan);
    }

    public static ArrayList<Label> getLabelList(ContentResolver cr){
        // Without arguments, this returns every label ordered by name descending, with no search.
        return getLabelListDB(cr, "", new String[0], "nombre DESC ", "");
    }

    public static int addLabel(ContentResolver cr, Label label){
        Uri mNewUri = cr.insert(CONTENT_URI, toContentValues(label));
        // The returned URI ends with the new row id, so for ".../label/7" segment 1 is "7" and the
        // method returns 7.
        return Integer.parseInt(mNewUri.getPathSegments().get(1));
    }

    public static Label getLabel(ContentResolver cr, int id){
        Uri uri = Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));

        Cursor c = cr.query(uri, null, null, null, null);

        Label r = null;
        if (c!=null) {
            // Returns null when no row has that id.
            if (c.moveToFirst())
                r = toLabel(c);
            c.close();
        }

        return r;
    }

    public static Label getLabelByName(ContentResolver cr, String name){
        // SQLite treats == as equality; when several labels share the name, only the first row
        // returned is used.
        Cursor c = cr.query(CONTENT_URI, null,
                "nombre==? ", new String[] {name}, null);

        Label r = null;
        if (c!=null) {
            if (c.moveToFirst()) {
                r = toLabel(c);
            }
            c.close();
        }

        return r;
    }

    public static void update(ContentResolver cr, Label label){
        Uri uri = Uri.withAppendedPath(CONTENT_URI, String.valueOf(label.getId()));
        // The label id in the path makes this a ONE match, so only that row is updated.
        cr.update(uri, toContentValues(label), null, null);
    }

    public static void deleteLabel(ContentResolver cr, int id){
        cr.delete(Uri.parse(CONTENT_URI+"/"+String.valueOf(id)), null, null);

        // The label row is removed first, then every link row whose id_l is this label.
        LabelXTProvider.deleteLabelXTByLabel(cr,id);
    }

    public static void deleteAll(ContentResolver cr){
        cr.delete(Uri.parse(CONTENT_URI.toString()), null, null);

        LabelXTProvider.deleteAll(cr);
    }
    
}
