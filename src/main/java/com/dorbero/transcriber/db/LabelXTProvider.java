/*
 * Stores links between labels and transcriptions, one row per pair of ids (id_l, id_t), and
 * exposes them through a content provider with static helpers. URIs hold zero, one or two numeric
 * ids: one id means every link of that label, and two mean a single label and transcription pair.
 * These ids become WHERE clauses in front of any selection the caller passes. Most helpers go
 * through a ContentResolver, but getLabelsByT opens the database itself to join the links with the
 * label table. LabelProvider calls deleteLabelXTByLabel and deleteAll here so that link rows are
 * removed along with labels.
 */
package com.dorbero.transcriber.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.dorbero.transcriber.models.Label;

import java.util.ArrayList;

public class LabelXTProvider extends ContentProvider  {

    public static final String AUTHORITY = "org.dorbero.transcriber.labelxtprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/labelxt");

    public static final int ALL = 1;
    public static final int ONE = 2;
    public static final int DUO = 3;

    /**
     * Maps "labelxt" to ALL, "labelxt/#" to ONE and "labelxt/#/#" to DUO. Unlike LabelProvider,
     * the single id here is a label id (id_l), not the link row's own id.
     */
    public static UriMatcher URI_MATCHER = null;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, "labelxt", ALL);
        URI_MATCHER.addURI(AUTHORITY, "labelxt/#", ONE);
        URI_MATCHER.addURI(AUTHORITY, "labelxt/#/#", DUO);
    }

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
                return "vnd.android.cursor.dir/vnd.org.dorbero.transcriber.labelxt";

            case ONE:
                return "vnd.android.cursor.item/vnd.org.dorbero.transcriber.labelxt";

            // A pair of ids picks out one link, so DUO reports the same item type as ONE.
            case DUO:
                return "vnd.android.cursor.item/vnd.org.dorbero.transcriber.labelxt";

            default:
                throw new IllegalArgumentException("INVALID_URI: "+uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("LabelsXT");

        switch (URI_MATCHER.match(uri)) {
            case ONE:
                // ONE filters on id_l, so the cursor can hold several rows: one for each
                // transcription that carries the label.
                qb.appendWhere("id_l="+uri.getPathSegments().get(1));
                break;
            case ALL:
                break;
            case DUO:
                // Example: ".../labelxt/3/8" has segments ["labelxt", "3", "8"], which gives
                // "id_l=3 AND id_t=8".
                qb.appendWhere("id_l="+uri.getPathSegments().get(1)+" AND id_t="
                    +uri.getPathSegments().get(2));
                break;
            default:
                throw new IllegalArgumentException("INVALID_URI: "+uri);

        }

        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("LabelsXT", null, values);
        if (id > 0) {
            // The appended number is the new link row's id; addLabelXT ignores the returned URI.
            return ContentUris.withAppendedId(CONTENT_URI, id);

        }

        throw new SQLException("INSERT_ERROR: "+ uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;

        switch (URI_MATCHER.match(uri)) {
            case ALL:
                break;
            case ONE:
                String id = uri.getPathSegments().get(1);
                // The label filter is added only when the path segment holds an id; otherwise the
                // caller's selection is used unchanged.
                if (!id.isEmpty()){
                    if (TextUtils.isEmpty(selection)) {
                        selection = "id_l = "+id;
                    } else {
                        selection = "id_l = "+id+" AND ("+selection+")";
                    }
                }
                break;
            case DUO:
                String id_l = uri.getPathSegments().get(1);
                String id_t = uri.getPathSegments().get(2);
                // Builds a filter from whichever ids are present, joined by AND: ids 3 and 8 give
                // "id_l = 3 AND id_t = 8", and this is placed in front of the caller's
                // parenthesised selection.
                String where = "";
                if (!TextUtils.isEmpty(id_l)){
                    where = "id_l = "+id_l;
                }
                if (!TextUtils.isEmpty(id_t)){
                    if (!TextUtils.isEmpty(id_l)){
                        where += " AND ";
                    }
                    where += "id_t = "+id_t;
                }
                if (!TextUtils.isEmpty(where)) {
                    if (TextUtils.isEmpty(selection)) {
                        selection = where;
                    } else {
                        selection = where + " AND (" + selection + ")";
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("INVALID_URI: "+uri);

        }


        // ALL with a null selection removes every link row, which is how deleteAll clears the
        // table.
        count = db.delete("LabelsXT", selection, selectionArgs);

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
                if (!id.isEmpty()) {
                    if (TextUtils.isEmpty(selection)) {
                        selection = "id_l = "+id;
                    } else {
                        selection = "id_l = "+id+" AND ("+selection+")";
                    }
                }
                break;
            case DUO:
                String id_l = uri.getPathSegments().get(1);
                String id_t = uri.getPathSegments().get(2);
                String where = "";
                if (!TextUtils.isEmpty(id_l)){
                    where = "id_l = "+id_l;
                }
                if (!TextUtils.isEmpty(id_t)){
                    if (!TextUtils.isEmpty(id_l)){
                        where += " AND ";
                    }
                    where += "id_t = "+id_t;
                }
                if (!TextUtils.isEmpty(where)) {
                    if (TextUtils.isEmpty(selection)) {
                        selection = where;
                    } else {
                        selection = where + " AND (" + selection + ")";
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("INVALID_URI: "+uri);

        }


        // Update uses the same id routing as delete, so a ONE URI can change every link of one
        // label.
        count = db.update("LabelsXT", values, selection, selectionArgs);

        return count;
    }

    public static ContentValues toContentValues(int idl, int idt){
        ContentValues values = new ContentValues();
        values.put("id_l", idl);
        values.put("id_t", idt);

        return values;
    }

    public static void addLabelXT(ContentResolver cr, int idl, int idt){
        cr.insert(CONTENT_URI, toContentValues(idl,idt));
    }

    /**
     * Counts the link rows for the label id, meaning how many transcriptions carry it. Returns 0
     * if the resolver returns no cursor.
     */
    public static int getLabelCount(Context context, int id){
        ContentResolver cr = context.getContentResolver();

        String[] selArgs = new String[1];
        selArgs[0] = Integer.valueOf(id).toString();
        Cursor c = cr.query(CONTENT_URI, null,
                "id_l=?", selArgs, "");

        int count = 0;
        if (c!=null) {
            count = c.getCount();
            c.close();
        }

        return count;
    }

    /**
     * column is a positional index into a cursor that holds every column (null projection), so its
     * meaning depends on the order of the columns in LabelsXT.
     */
    private static ArrayList<Integer> getListIdDB(ContentResolver cr, String selection,
                                                   String[] selectionArgs, int column) {
        ArrayList<Integer> idList = new ArrayList<Integer>();

        Cursor c = cr.query(CONTENT_URI, null, selection,
                selectionArgs, null);

        if (c!=null) {
            if (c.moveToFirst()) {
                do {
                    idList.add(c.getInt(column));
                } while (c.moveToNext());
            }

            c.close();
        }

        return idList;
    }

    public static void deleteLabelXTByLabel(ContentResolver cr, int id){
        // A ONE URI is matched on id_l, so every link of this label is removed.
        cr.delete(Uri.parse(CONTENT_URI+"/"+String.valueOf(id)), null, null);
    }

    public static void deleteLabelXTByTranscription(ContentResolver cr, int id){
        // An empty path segment is dropped by Uri, so the transcription id goes in the selection
        cr.delete(CONTENT_URI, "id_t = ?", new String[] {String.valueOf(id)});
    }

    public static void deleteLabelXT(ContentResolver cr, int id_l, int id_t){
        // A DUO URI removes only the link between this label and this transcription.
        cr.delete(Uri.parse(CONTENT_URI+"/"+String.valueOf(id_l)+"/"+String.valueOf(id_t)), null, null);
    }

    public static void deleteAll(ContentResolver cr){
        cr.delete(Uri.parse(CONTENT_URI.toString()), null, null);
    }

    /**
     * Does not use the resolver: it opens its own helper, joins Labels to LabelsXT on _id = id_l,
     * and returns the labels of transcription id_t sorted by name ascending. The helper is closed
     * whether or not the database opened, and the list is empty when nothing matches.
     */
    public static ArrayList<Label> getLabelsByT(Context context, int id_t){
        ArrayList<Label> labels = new ArrayList<Label>();

        TranscriptionSQLiteHelper dbhelper = new TranscriptionSQLiteHelper(context, TranscriptionSQLiteHelper.DB_NAME, TranscriptionSQLiteHelper.BD_VERSION_LAST);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        if (db.isOpen()){
            String sql = "SELECT id_l, nombre FROM Labels INNER JOIN LabelsXT ON _id = id_l"
                    +" WHERE id_t = ? ORDER BY nombre ASC";

            Cursor c = db.rawQuery(sql, new String[]{String.valueOf(id_t)});
            if (c!=null) {
                if (c.moveToFirst()){
                    do {
                        // Column 0 is id_l, which the join makes equal to the label's _id, and
                        // column 1 is its name.
                        labels.add(new Label(c.getInt(0), c.getString(1)));
                    } while(c.moveToNext());
                }

                c.close();
            }
        }
        dbhelper.close();

        return labels;
    }

    public static ArrayList<Integer> getTranscripcionesList(ContentResolver cr, int id){
        // Collects the value at column index 1 of every link row whose id_l equals id.
        return getListIdDB(cr, "id_l=?",
                new String[] {String.valueOf(id)}, 1);
    }

    public static ArrayList<Integer> getLabelList(ContentResolver cr, int id){
        // Collects the value at column index 0 of every link row whose id_t equals id.
        return getListIdDB(cr, "id_t=?",
                new String[] {String.valueOf(id)}, 0);

    }

}
