/*
 * Exposes the Transcripciones table through a content provider and wraps the ContentResolver calls
 * that the rest of the app makes against it. The UriMatcher sorts each URI into the whole table
 * (ALL) or one row whose numeric id is the second path segment (ONE), and query, update, delete
 * and getType branch on that code. The provider's query, insert, update and delete all run on one
 * writable database opened in onCreate. The static helpers build URIs and selections, send them
 * through a ContentResolver back into this provider, and turn cursors into Transcription objects
 * with toTranscription and back into rows with toContentValues.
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

import com.dorbero.transcriber.models.Transcription;
import com.dorbero.transcriber.utils.UtilExtra;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TranscriptionProvider extends ContentProvider {
    /**
     * Shared by the matcher rules and CONTENT_URI, so a URI only matches if it was built from
     * CONTENT_URI.
     */
    public static final String AUTHORITY = "org.dorbero.transcriber.transcripcionesprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/transcripciones");
    public static final int ALL = 1;
    public static final int ONE = 2;
    /**
     * The "#" rule matches only a numeric segment, so the ONE branches below can splice that
     * segment into SQL as an id.
     */
    public static UriMatcher URI_MATCHER = null;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, "transcripciones", ALL);
        URI_MATCHER.addURI(AUTHORITY, "transcripciones/#", ONE);
    }

    /**
     * Opened once in onCreate and used by every provider operation afterwards.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Always opens at BD_VERSION_LAST, so an older database file is brought up to date through
        // the helper's onUpgrade before the first query.
        TranscriptionSQLiteHelper dbHelper = new TranscriptionSQLiteHelper(getContext(), TranscriptionSQLiteHelper.DB_NAME, TranscriptionSQLiteHelper.BD_VERSION_LAST);
        db = dbHelper.getWritableDatabase();
        return (db != null && db.isOpen());
    }

    @Override
    public String getType(Uri uri) {
        // The dir type describes a cursor of many rows (ALL) and the item type describes one row
        // (ONE); any other URI is rejected.
        switch (URI_MATCHER.match(uri)) {
            case ALL:
                return "vnd.android.cursor.dir/vnd.org.dorbero.transcriber.transcripcion";
            case ONE:
                return "vnd.android.cursor.item/vnd.org.dorbero.transcriber.transcripcion";
            default:
                throw new IllegalArgumentException("INVALID_URI: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TranscriptionSQLiteHelper.TABLE_T);
        switch (URI_MATCHER.match(uri)) {
            case ALL:
                break;
            case ONE:
                // For "transcripciones/12", segment 0 is "transcripciones" and segment 1 is "12",
                // giving the clause _id=12 in addition to any caller selection.
                String transcripcionId = uri.getPathSegments().get(1);
                queryBuilder.appendWhere(TranscriptionSQLiteHelper.Columns._ID + "=" + transcripcionId);
                break;
            default:
                throw new IllegalArgumentException("INVALID_URI: " + uri);
        }

        // No GROUP BY or HAVING; selection and args are applied after the appended id clause.
        Cursor cursor = queryBuilder.query(db, projection, selection, args, null, null, order);

        return (cursor);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // The URI is not matched, so any URI inserts into the same table; SQLiteDatabase.insert
        // returns -1 on failure, which fails the id > 0 check.
        long id = db.insert(TranscriptionSQLiteHelper.TABLE_T, null, initialValues);
        if (id > 0) {
            // The returned URI has the ONE form, so addTranscripcion can read the new id back from
            // its second path segment.
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
        throw new SQLException("INSERT_ERROR: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count;
        switch (URI_MATCHER.match(uri)) {
            case ALL:
                count = db.delete(TranscriptionSQLiteHelper.TABLE_T, selection, args);
                break;
            case ONE:
                String id = uri.getPathSegments().get(1);
                // The caller's selection is wrapped in parentheses so an OR inside it cannot widen
                // the match beyond this id; with id 5 and "tipo=?" the clause is "_id = 5 AND
                // (tipo=?)", and args fill only the placeholders of the caller's selection.
                String where = (TextUtils.isEmpty(selection)) ? "_id = " + id : "_id = " + id + " AND (" + selection + ")";
                count = db.delete(TranscriptionSQLiteHelper.TABLE_T, where, args);
                break;
            default:
                throw new IllegalArgumentException("INVALID_URI: " + uri);
        }
        return (count);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int count;
        switch (URI_MATCHER.match(uri)) {
            case ALL:
                count = db.update(TranscriptionSQLiteHelper.TABLE_T, values, selection, args);
                break;
            case ONE:
                String id = uri.getPathSegments().get(1);
                // Same id-plus-selection rule as delete.
                String where = (TextUtils.isEmpty(selection)) ? "_id = " + id : "_id = " + id + " AND (" + selection + ")";
                count = db.update(TranscriptionSQLiteHelper.TABLE_T, values, where, args);
                break;
            default:
                throw new IllegalArgumentException("INVALID_URI: " + uri);
        }
        return (count);
    }

    /**
     * @param cursor El cursor es devuelto tras una consulta en la base de datos.
     * @return Devuelve un objeto tipo Transcripcion a partir del cursor proporcinado.
     */
    public static Transcription toTranscription(Cursor cursor) {
        // Throws if the cursor lacks any of these columns, so the query must not project them
        // away; every helper here queries with a null projection.
        int id = cursor.getInt(cursor.getColumnIndex(TranscriptionSQLiteHelper.Columns._ID));
        String uriS = cursor.getString(cursor.getColumnIndex(TranscriptionSQLiteHelper.Columns.URI));
        // An empty stored string becomes a null Uri, the inverse of toContentValues writing "" for
        // a null Uri.
        Uri uri = (!"".equals(uriS)) ? Uri.parse(uriS) : null;
        String autor = cursor.getString(cursor.getColumnIndex(TranscriptionSQLiteHelper.Columns.AUTOR));
        double posicion = cursor.getDouble(cursor.getColumnIndex(TranscriptionSQLiteHelper.Columns.POSICION));
        double duracion = cursor.getDouble(cursor.getColumnIndex(TranscriptionSQLiteHelper.Columns.DURACION));
        int rate = cursor.getInt(cursor.getColumnIndex(TranscriptionSQLiteHelper.Columns.RATE));
        int tipo = cursor.getInt(cursor.getColumnIndex(TranscriptionSQLiteHelper.Columns.TIPO));
        // Stored as 0 or 1 and turned into a boolean below by comparing with 1.
        short archivada = cursor.getShort(cursor.getColumnIndex(TranscriptionSQLiteHelper.Columns.ARCHIVADO));
        String filename = cursor.getString(cursor.getColumnIndex(TranscriptionSQLiteHelper.Columns.FILENAME));
        // The column holds epoch milliseconds written from Date.getTime in toContentValues.
        Date fecha = new Date(cursor.getLong(cursor.getColumnIndex(TranscriptionSQLiteHelper.Columns.FECHA)));
        String titulo = cursor.getString(cursor.getColumnIndex(TranscriptionSQLiteHelper.Columns.TITULO));
        String texto = cursor.getString(cursor.getColumnIndex(TranscriptionSQLiteHelper.Columns.TEXTO));

        return (new Transcription(id, uri, autor, posicion, duracion, rate, fecha, (archivada == 1), tipo, filename, titulo, texto));
    }

    /**
     * @param transc Objeto Transcription con los datos a copiar.
     * @return Deviuelve un ContentValues con los datos de la transcripción proporcionada.
     */
    public static ContentValues toContentValues(Transcription transc) {
        ContentValues valores = new ContentValues();
        // _id is never written, so the database assigns it on insert and an update leaves it
        // unchanged.
        valores.put(TranscriptionSQLiteHelper.Columns.URI, (transc.getUri() == null) ? "" : transc.getUri().toString());
        valores.put(TranscriptionSQLiteHelper.Columns.AUTOR, transc.getAutor());
        valores.put(TranscriptionSQLiteHelper.Columns.FECHA, transc.getFecha().getTime());
        valores.put(TranscriptionSQLiteHelper.Columns.POSICION, transc.getPosicion());
        valores.put(TranscriptionSQLiteHelper.Columns.DURACION, transc.getDuracion());
        valores.put(TranscriptionSQLiteHelper.Columns.RATE, transc.getRate());
        valores.put(TranscriptionSQLiteHelper.Columns.TIPO, transc.getTipo());
        valores.put(TranscriptionSQLiteHelper.Columns.ARCHIVADO, transc.isArchivada() ? 1 : 0);
        valores.put(TranscriptionSQLiteHelper.Columns.FILENAME, transc.getFileName(null));
        valores.put(TranscriptionSQLiteHelper.Columns.TITULO, transc.getTitulo());
        valores.put(TranscriptionSQLiteHelper.Columns.TEXTO, transc.getTexto());
        return (valores);
    }

    /**
     * * Busca el registro de transcripción con id proporcionado.
     * * @param cResolver Referencia al ContentResolver
     * * @param p_id Id del registro buscado
     * * @return Devuelve el objeto Transcription correspondiente al registro buscado.
     */
    public static Transcription getTranscripcion(ContentResolver cResolver, int p_id) {
        Transcription tr = null;
        String sId = String.valueOf(p_id);
        Uri uri = Uri.withAppendedPath(CONTENT_URI, sId);
        Cursor cur = cResolver.query(uri, null, null, null, null);

        if (cur != null) {
            // Returns null when no row has this id or the query returns no cursor.
            if (cur.moveToFirst())
                tr = toTranscription(cur);
            cur.close();
        }
        return (tr);
    }

    /**
     * Returns counts in a fixed order: total rows, audio, video, dictation, archived. If the query
     * throws or returns null the list is empty, so callers must check its size before indexing.
     */
    public static ArrayList<Integer> getCountAll(Context context) {
        ArrayList<Integer> counts = new ArrayList<>();
        Cursor cursorT = null;

        try {
            cursorT = context.getContentResolver().query(
                    TranscriptionProvider.CONTENT_URI,
                    null, "", null, "");
        } catch (Exception e) {

        }

        if (cursorT != null) {
            // The total includes archived rows and unarchived rows whose type matches none of the
            // three cases, so it can exceed the sum of the four counts that follow.
            counts.add(cursorT.getCount());
            int dictados = 0;
            int videos = 0;
            int transcripciones = 0;
            int archivadas = 0;
            if (cursorT.moveToFirst()) {
                do {
                    short archivada = cursorT.getShort(cursorT.getColumnIndex(TranscriptionSQLiteHelper.Columns.ARCHIVADO));
                    int tipo = cursorT.getInt(cursorT.getColumnIndex(TranscriptionSQLiteHelper.Columns.TIPO));
                    // An archived row goes only into the archived count, whatever its type.
                    if (archivada != 1) {
                        switch (tipo) {
                            case Transcription.TYPE_DIC:
                                dictados++;
                                break;
                            case Transcription.TYPE_AUDIO:
                                transcripciones++;
                                break;
                            case Transcription.TYPE_VIDEO:
                                videos++;
                                break;
                        }
                    } else {
                        archivadas++;
                    }
                } while (cursorT.moveToNext());
            }
            cursorT.close();

            counts.add(transcripciones);
            counts.add(videos);
            counts.add(dictados);
            counts.add(archivadas);
        }

        return counts;
    }

    /**
     * Builds one WHERE clause from the base selection, an optional title search and an optional
     * _id list, then filters by type in Java. selection, finder and selectionArgs must be non-null
     * because isEmpty and a for-each run on them. tipo at or below zero keeps every type.
     */
    public static ArrayList<Transcription> getTranscripcionesDB(Context context, String selection, String[] selectionArgs, String sortOrder, String finder, int tipo, ArrayList<Integer> labels) {
        Cursor cursorT = null;
        Transcription tr;
        String finderWhere = "";
        List<String> listArgs = new ArrayList<>();
        ArrayList<Transcription> transcriptions = new ArrayList<>();

        // Base args go first because the base selection's placeholders come first in the final
        // clause.
        for (String s : selectionArgs) {
            listArgs.add(s);
        }

        if (!finder.isEmpty()) {
            // Example: finder "ab" adds the argument "%" + bindLikeQuery("ab") + "%" and the
            // clause nombreArchivo LIKE ? ESCAPE '\', with backslash as the escape character.
            listArgs.add("%" + UtilExtra.bindLikeQuery(finder) + "%");
            finderWhere = " AND " + TranscriptionSQLiteHelper.Columns.TITULO + " LIKE ? ESCAPE '\\'";
        }

        // Labels [3, 7] add " AND _id IN (?,?)" with args "3" and "7", one placeholder per element
        // so the arguments stay in order with the clause.
        if (labels != null && labels.size() > 0){
            finderWhere += " AND ";

            finderWhere += TranscriptionSQLiteHelper.Columns._ID + " IN (";
            for (int i = 0; i < labels.size(); i++) {
                finderWhere += (i == 0) ? "" : ",";
                finderWhere += "?";
                listArgs.add(labels.get(i).toString());
            }
            finderWhere += ")";
        }

        String[] arrayArgs = new String[listArgs.size()];
        listArgs.toArray(arrayArgs);

        // Without a base selection the leading " AND " would break the clause
        String where = selection + finderWhere;
        // Example: selection "" and finder "ab" give finderWhere " AND nombreArchivo LIKE ? ESCAPE
        // '\'", and dropping its first five characters leaves a valid clause; an empty selection
        // with no finder or labels leaves where empty, matching all rows.
        if (selection.isEmpty() && !finderWhere.isEmpty())
            where = finderWhere.substring(" AND ".length());

        try {

            // Any exception from the resolver is swallowed and leaves the cursor null, so the
            // method returns an empty list.
            cursorT = context.getContentResolver().query(CONTENT_URI, null,
                    where, arrayArgs, sortOrder);

        } catch (Exception e) {

        }

        if (cursorT != null) {
            if (cursorT.moveToFirst()) {
                do {
                    tr = toTranscription(cursorT);
                    // The type filter runs after the query, so rows of other types are still read
                    // and converted before being dropped.
                    if (tipo <= 0 || tr.getTipo() == tipo) {
                        // Each kept row issues its own label query through LabelXTProvider.
                        tr.setLabel(LabelXTProvider.getLabelsByT(context, tr.getId()));
                        // Keeps only the first 50 characters of the text; getTexto must not return
                        // null here.
                        if (tr.getTexto().length() > 50)
                            tr.setTexto(tr.getTexto().substring(0, 50));

                        if (!finder.isEmpty())
                            tr.setSpan(finder);

                        transcriptions.add(tr);
                    }
                } while (cursorT.moveToNext());
            }
            cursorT.close();
        }
        return transcriptions;
    }

    public static ArrayList<Transcription> getAllTranscripciones(Context context, String sortOrder, String finder) {
        // Unarchived rows of every type.
        return getTranscripcionesDB(context, TranscriptionSQLiteHelper.Columns.ARCHIVADO + "=?", new String[]{"0"}, sortOrder, finder, -1, null);
    }

    public static ArrayList<Transcription> getTranscripcionesByLabel(Context context, String sortOrder, String finder, ArrayList<Integer> labels) {
        // An empty selection with no args, so archived and unarchived rows both match the label
        // list.
        return getTranscripcionesDB(context, "", new String[]{}, sortOrder, finder, -1, labels);
    }

    public static ArrayList<Transcription> getTranscripcionesByLabelArchivadas(Context context, String sortOrder, String finder, ArrayList<Integer> labels) {
        // Archived rows restricted to the label list.
        return getTranscripcionesDB(context, TranscriptionSQLiteHelper.Columns.ARCHIVADO + "=?", new String[]{"1"}, sortOrder, finder, -1, labels);
    }

    public static ArrayList<Transcription> getTranscripcionesArchivadas(Context context, String sortOrder, String finder) {
        // Archived rows of every type.
        return getTranscripcionesDB(context, TranscriptionSQLiteHelper.Columns.ARCHIVADO + "=?", new String[]{"1"}, sortOrder, finder, -1, null);
    }

    public static ArrayList<Transcription> getTranscripciones(Context context, String sortOrder, String finder) {
        // The args bind in order to uri<>? and archivada=?; tipo keeps only audio rows.
        return getTranscripcionesDB(context, TranscriptionSQLiteHelper.Columns.URI + "<>? AND " + TranscriptionSQLiteHelper.Columns.ARCHIVADO + "=?", new String[]{"\"\"", "0"}, sortOrder, finder, Transcription.TYPE_AUDIO, null);
    }

    public static ArrayList<Transcription> getVideos(Context context, String sortOrder, String finder) {
        // Same selection as getTranscripciones, keeping only video rows.
        return getTranscripcionesDB(context, TranscriptionSQLiteHelper.Columns.URI + "<>? AND " + TranscriptionSQLiteHelper.Columns.ARCHIVADO + "=?", new String[]{"\"\"", "0"}, sortOrder, finder, Transcription.TYPE_VIDEO, null);
    }

    public static ArrayList<Transcription> getDictados(Context context, String sortOrder, String finder) {
        // Same selection again, keeping only dictation rows.
        return getTranscripcionesDB(context, TranscriptionSQLiteHelper.Columns.URI + "<>? AND " + TranscriptionSQLiteHelper.Columns.ARCHIVADO + "=?", new String[]{"\"\"", "0"}, sortOrder, finder, Transcription.TYPE_DIC, null);
    }

    public static Transcription getDictadoByNombre(ContentResolver cResolver, String fileName) {
        Transcription dictado = null;
        String[] selectionArgs = {"\"\"", fileName};

        // Matches fileName against the TITULO column, whose stored name is nombreArchivo; only the
        // first matching row is returned, or null.
        Cursor cur = cResolver.query(CONTENT_URI, null, TranscriptionSQLiteHelper.Columns.URI + "<>? AND " + TranscriptionSQLiteHelper.Columns.TITULO + "=?", selectionArgs, null);

        if (cur != null) {
            if (cur.moveToFirst()) {
                dictado = toTranscription(cur);
            }
            cur.close();
        }

        return dictado;
    }

    public static Transcription getTranscripcionByURI(ContentResolver cResolver, String p_uri) {
        Transcription tr = null;
        String[] args = {p_uri};

        // Exact match on the stored URI string; the first matching row wins and null means no
        // match.
        Cursor cur = cResolver.query(CONTENT_URI, null, TranscriptionSQLiteHelper.Columns.URI + "= ?", args, null);

        if (cur != null) {
            if (cur.moveToFirst()) {
                tr = toTranscription(cur);
            }
            cur.close();
        }
        return (tr);
    }

    public static void deleteTranscripcion(ContentResolver cResolver, int idTranscripcion) {
        // Produces the ONE form, so the provider deletes only this id.
        Uri uri = Uri.parse(CONTENT_URI + "/" + idTranscripcion);
        cResolver.delete(uri, null, null);
        // Runs after the row is deleted, so the label links for this transcription are removed as
        // well.
        LabelXTProvider.deleteLabelXTByTranscription(cResolver, idTranscripcion);
    }

    public static int addTranscripcion(ContentResolver cResolver, Transcription transc) {
        Uri uri = cResolver.insert(CONTENT_URI, toContentValues(transc));
        // Reads segment 1 of "transcripciones/<id>" from the URI the provider returns after
        // insert.
        return Integer.parseInt(uri.getPathSegments().get(1));
    }
}
