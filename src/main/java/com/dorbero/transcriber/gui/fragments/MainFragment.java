/*
 * Main list screen for transcriptions: it queries TranscriptionProvider, or LabelXTProvider then
 * TranscriptionProvider in label view, using the view mode, sort, label and search held in fields.
 * It shows the rows in a RecyclerView, or a welcome panel when there are none. Importing an audio,
 * video or text file inserts a new provider row, opens it in EditorActivity and, in label view,
 * links it to the current label. Context-menu actions work on the id the adapter reports, kept in
 * mId: edit, share, export through ExportAsActivity with the result handled in onActivityResult,
 * and delete after a confirmation dialog. The public refreshMainList overloads change the query
 * fields, and the private one reruns the current query.
 */
package com.dorbero.transcriber.gui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbero.transcriber.R;
import com.dorbero.transcriber.db.LabelXTProvider;
import com.dorbero.transcriber.db.TranscriptionProvider;
import com.dorbero.transcriber.gui.EditorActivity;
import com.dorbero.transcriber.gui.ExportAsActivity;
import com.dorbero.transcriber.gui.MainActivity;
import com.dorbero.transcriber.gui.adapters.MainRecyclerViewAdapter;
import com.dorbero.transcriber.models.Transcription;
import com.dorbero.transcriber.utils.Media;
import com.dorbero.transcriber.utils.UtilExtra;
import com.dorbero.transcriber.utils.UtilsPermission;

import java.util.ArrayList;
import java.util.Date;

public class MainFragment extends Fragment {

    /**
     * Argument key written by newInstance and read back into mContentFile in onActivityCreated.
     */
    private static final String CONTENT_FILE = "CONTENT_FILE";
    /**
     * Request code for ExportAsActivity; onActivityResult only saves when this code comes back
     * with RESULT_OK.
     */
    public static final int SAVE_RESULT = 232;
    /**
     * Id the context menu acts on, set in onContextItemSelected and read later by share, export,
     * the permission retry and the delete dialog listener.
     */
    private int mId = 0;
    /**
     * List selector, one of MainActivity's SHOW_ modes: SHOW_AUDIO to SHOW_ARCHIVED pick a
     * provider query, SHOW_LABEL lists entries linked to mLabel, any other value lists everything.
     */
    private int mView = MainActivity.SHOW_ALL;
    /**
     * Only read in SHOW_LABEL; -1 otherwise.
     */
    private int mLabel = -1;
    /**
     * Search text passed to every provider query; the three-argument refreshMainList resets it to
     * empty.
     */
    private String mSearch = "";
    /**
     * Sort clause handed unchanged to every provider query; the default orders by the fecha
     * column, newest first.
     */
    private String mSort = "fecha DESC";
    /**
     * Path used instead of the URI path when an imported file has no provider row; set by
     * MainActivity for an open-with import and cleared once that import has run.
     */
    private String mContentFile = "";
    /**
     * Menu titles loaded in onActivityCreated; onContextItemSelected matches the chosen item's
     * text against them.
     */
    private String mMenuEdit;
    private String mMenuCompartir;
    private String mMenuExport;
    private String mMenuDelete;
    /**
     * Set in onActivityCreated; the queries, toasts and imports that use it depend on that having
     * run.
     */
    private Context mContext;
    /**
     * Replaced on each refresh that finds at least one row and left as it was on an empty result;
     * null until a refresh first finds rows.
     */
    MainRecyclerViewAdapter mAdapter;
    /**
     * Static, so one listener is shared by every MainFragment instance and stays set after the
     * instance that set it is gone.
     */
    private static BuildAddListener mBuildAddListener;
    private RecyclerView mRecyclerView;
    private View mViewWelcome;
    private TextView mLabelWelcome;
    private ImageView mImageWelcome;

    public void setOnBuildAddListener(BuildAddListener buildAddListener) {
        mBuildAddListener = buildAddListener;
    }

    public void setContentFile(String contentFile) {
        mContentFile = contentFile;
    }

    /**
     * The path travels in the arguments so that onActivityCreated can restore mContentFile when
     * the fragment is recreated.
     */
    public static MainFragment newInstance(String contentFile) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putString(CONTENT_FILE, contentFile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        mRecyclerView = rootView.findViewById(R.id.main_recycler_view);
        mViewWelcome = rootView.findViewById(R.id.vWelcome);
        mLabelWelcome = rootView.findViewById(R.id.lblWelcome);
        mImageWelcome = rootView.findViewById(R.id.imWelcome);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(llm);
        // Registers the list so its context-menu choices reach onContextItemSelected.
        registerForContextMenu(mRecyclerView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mContext = getContext();
        mMenuEdit = getResources().getString(R.string.action_edit);
        mMenuCompartir = getResources().getString(R.string.action_share);
        mMenuExport = getResources().getString(R.string.action_export_as);
        mMenuDelete = getResources().getString(R.string.action_delete);
        // Replaces any value given earlier through setContentFile; with no arguments the field
        // becomes empty.
        mContentFile = (getArguments() != null) ? getArguments().getString(CONTENT_FILE) : "";
        // The first load uses the field defaults: SHOW_ALL, fecha DESC and no search text.
        refreshMainList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SAVE_RESULT) {
                String fName = data.getStringExtra("fileName");
                String path = data.getStringExtra("path");
                // Defaults to -1 when the extra is missing, and actionSaveAs ignores negative ids.
                int id = data.getIntExtra("id", -1);
                actionSaveAs(fName, path, id);
            }
        }
        // Cleared after every result, whatever the code, so a later import without an open-with
        // path falls back to the URI path.
        mContentFile = "";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is reported as handled and nothing else happens.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The adapter supplies the id of the row the menu was opened on; storing it in mId lets
        // the delete dialog and the permission retry act on it later.
        mId = mAdapter.getItemId();
        if (item.toString().equals(mMenuEdit)) {
            editarTranscripcion(mId);
        } else if (item.toString().equals(mMenuCompartir)) {
            actionShared();
        } else if (item.toString().equals(mMenuExport)) {
            actionExport();
        } else if (item.toString().equals(mMenuDelete)) {
            showDlgDeleteTrascription();
        }
        // Returns true for every item, including titles that match none of the four actions.
        return true;
    }

    /**
     * A null or empty result shows the welcome panel with view-specific text; SHOW_AUDIO and
     * SHOW_VIDEO use the default text.
     */
    private void refreshMainList() {
        ArrayList<Transcription> transcripciones;

        switch (mView) {
            case MainActivity.SHOW_AUDIO:
                transcripciones = TranscriptionProvider.getTranscripciones(mContext, mSort, mSearch);
                break;
            case MainActivity.SHOW_VIDEO:
                transcripciones = TranscriptionProvider.getVideos(mContext, mSort, mSearch);
                break;
            case MainActivity.SHOW_DIC:
                transcripciones = TranscriptionProvider.getDictados(mContext, mSort, mSearch);
                break;
            case MainActivity.SHOW_ARCHIVED:
                transcripciones = TranscriptionProvider.getTranscripcionesArchivadas(mContext, mSort, mSearch);
                break;
            case MainActivity.SHOW_LABEL:
                // Label view first fetches the ids linked to mLabel; with none linked the query is
                // skipped and the welcome panel shows.
                ArrayList<Integer> transcripcionesList = LabelXTProvider.getTranscripcionesList(mContext.getContentResolver(), mLabel);
                if (transcripcionesList.size() > 0) {
                    transcripciones = TranscriptionProvider.getTranscripcionesByLabel(mContext, mSort, mSearch, transcripcionesList);
                } else {
                    transcripciones = null;
                }
                break;
            default:
                transcripciones = TranscriptionProvider.getAllTranscripciones(mContext, mSort, mSearch);

        }

        if (transcripciones != null && transcripciones.size() > 0) {
            mRecyclerView.setVisibility(View.VISIBLE);
            mViewWelcome.setVisibility(View.INVISIBLE);
            // Only label view passes the label id to the adapter; every other mode passes -1.
            mAdapter = new MainRecyclerViewAdapter(transcripciones, mView == MainActivity.SHOW_LABEL ? mLabel : -1);
            mRecyclerView.setAdapter(mAdapter);
            mAdapter.setOnItemClickListener(new MainRecyclerViewAdapter.AdapterClickListener() {
                @Override
                public void onItemClick(int position, View v) {
                    // The tapped position is mapped to its row's id, and that row is opened in the
                    // editor.
                    int id = mAdapter.getItem(position).getId();
                    editarTranscripcion(id);
                }
            });
        } else {
            mRecyclerView.setVisibility(View.INVISIBLE);
            mViewWelcome.setVisibility(View.VISIBLE);
            switch (mView) {
                case MainActivity.SHOW_DIC:
                    mLabelWelcome.setText(R.string.welcome_dic);
                    mImageWelcome.setImageResource(R.drawable.ic_note_add_grey600_48dp_);
                    break;
                case MainActivity.SHOW_ARCHIVED:
                    mLabelWelcome.setText(R.string.welcome_arch);
                    mImageWelcome.setImageResource(R.drawable.ic_archive_grey600_48dp_);
                    break;
                case MainActivity.SHOW_LABEL:
                    mLabelWelcome.setText(R.string.welcome_label);
                    mImageWelcome.setImageResource(R.drawable.ic_label_grey600_48dp);
                    break;
                default:
                    mLabelWelcome.setText(R.string.welcome);
                    mImageWelcome.setImageResource(R.drawable.ic_note_add_grey600_48dp_);
            }
        }
    }

    /**
     * Sets every query field, including the search text, and reloads.
     */
    public void refreshMainList(String sortCad, int view, int label, String search) {
        mSort = sortCad;
        mView = view;
        mLabel = label;
        mSearch = search;
        refreshMainList();
    }

    /**
     * Same as the four-argument form, but it clears the search text.
     */
    public void refreshMainList(String sortCad, int view, int label) {
        mSort = sortCad;
        mView = view;
        mLabel = label;
        mSearch = "";
        refreshMainList();
    }

    private void actionShared() {
        // Reloads the transcription for mId from the provider before sharing, so the content
        // shared is what is stored, not what the list row shows.
        Transcription transcription = Transcription.getTranscription(mId, getActivity().getContentResolver());
        Transcription.sharedTranscription(transcription, mContext);
    }

    /**
     * When the permission check fails nothing happens here; STORAGE_RESULT in
     * onRequestPermissionsResult calls this again after a grant.
     */
    public void actionExport() {
        if (UtilsPermission.checkRWPermission(getActivity())) {
            Transcription transcription = Transcription.getTranscription(mId, getActivity().getContentResolver());

            Intent intent = new Intent(getActivity(), ExportAsActivity.class);
            Bundle bundle = new Bundle();
            // The title becomes the suggested file name. ExportAsActivity sends back the fileName,
            // path and id extras, which onActivityResult passes to actionSaveAs.
            bundle.putString("fileName", transcription.getTitulo());
            bundle.putInt("id", mId);
            intent.putExtras(bundle);
            startActivityForResult(intent, SAVE_RESULT);
        }
    }

    /**
     * The second parameter receives the path extra from the export result.
     */
    private void actionSaveAs(String fileName, String typeFile, int id) {
        if (id >= 0) {
            Transcription transcription = Transcription.getTranscription(id, getActivity().getContentResolver());
            Transcription.saveAs(fileName, typeFile, transcription, mContext);
        }
    }

    private void deleteTranscripcion(int id) {
        // A failed delete only shows a toast with the exception text; the dialog listener still
        // reloads the list afterwards.
        try {
            TranscriptionProvider.deleteTranscripcion(getActivity().getContentResolver(), id);
        } catch (Exception e) {
            Toast.makeText(mContext, getResources().getString(R.string.error_transcription_delete) + e.toString(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void addLabel(int id, int idLab) {
        // The provider takes the label id before the transcription id, the reverse of this
        // method's parameters.
        LabelXTProvider.addLabelXT(mContext.getContentResolver(), idLab, id);
    }

    /**
     * Stores the text as TYPE_DIC; audio imports use TYPE_AUDIO and video TYPE_VIDEO.
     */
    public void addDictado(String s) {
        int added;
        Transcription transcription = new Transcription();
        transcription.setTexto(s);
        transcription.setTipo(Transcription.TYPE_DIC);
        try {
            // The returned id opens the editor first. In label view it is then linked to mLabel.
            // An exception from the insert skips both and shows a toast.
            added = TranscriptionProvider.addTranscripcion(getActivity().getContentResolver(), transcription);
            editarTranscripcion(added);
            if (mView == MainActivity.SHOW_LABEL) {
                addLabel(added, mLabel);
            }
        } catch (Exception e) {
            Toast.makeText(mContext, getResources().getString(R.string.error_transcription_insert) + e.toString(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public void addAudioTranscripcion(Uri outputFileUri) {
        String name;
        String path;
        String artist;
        String duration;
        Transcription transcription;

        Cursor cursor;
        try {
            // A failing query is logged and treated like an empty one, so the metadata fallback
            // below runs.
            cursor = getActivity().getContentResolver().query(outputFileUri, null, null, null, null);
        } catch (Exception e) {
            cursor = null;
            Log.e("addAudioTranscripcion", e.toString());
        }
        // With a provider row, the name, file path, artist and duration come from its columns, and
        // the finally block closes the cursor even if a column read throws.
        if (cursor != null && cursor.moveToFirst()) {
            try {
                name = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                duration = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
            } finally {
                cursor.close();
            }
        } else {
            if (cursor != null)
                cursor.close();
            // No provider data available: read the metadata from the file itself
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                // A URI the retriever cannot open ends the import with a toast, and nothing is
                // stored.
                mediaMetadataRetriever.setDataSource(mContext, outputFileUri);
            } catch (Exception e) {
                Toast.makeText(mContext, getResources().getString(R.string.error_open_audio) + ": " +
                        outputFileUri + ". Details: " + e.toString(), Toast.LENGTH_SHORT).show();
                return;
            }
            artist = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            name = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            try {
                // Release failures are ignored because every value needed has already been read.
                mediaMetadataRetriever.release();
            } catch (Exception e) {
            }
            // An open-with path set by MainActivity takes priority over the URI's own path.
            path = (!mContentFile.isEmpty()) ? mContentFile : outputFileUri.getPath();
            // Only this fallback path fills in a default artist; a null artist from a provider row
            // stays null.
            if (artist == null) {
                artist = "<unknown>";
            }
            // With no title, the URI's last path segment becomes the name, but only when a path
            // was found.
            if ((name == null) || name.isEmpty()) {
                if ((path != null) && (!path.isEmpty())) {
                    name = outputFileUri.getLastPathSegment();
                }
            }
        }
        // && binds tighter than ||, so the file is rejected when the path is missing or empty, or
        // when the duration is present but empty; a null duration is stored as 0 below.
        if ((path == null) || path.isEmpty() || (duration != null) && duration.isEmpty()) {
            Toast.makeText(mContext, getResources().getString(R.string.error_invalid_file), Toast.LENGTH_LONG).show();
            return;
        }
        if (name != null) {
            // The order matters: "%20" becomes a space first, then any leftover "%2" becomes ", ".
            // For example, "a%20b%2Cc" becomes "a b%2Cc", then "a b, Cc". Reversing the two
            // replacements would turn "%20" into ", 0".
            name = name.replace("%20", " ").replace("%2", ", ");
        }
        long timeMillis = System.currentTimeMillis();
        // Id -1 leaves the id to the provider, the current time is the creation date, and a null
        // duration is stored as 0.
        transcription = new Transcription(-1, Uri.parse(path), artist, 0.0,
                Double.parseDouble((duration == null) ? "0" : duration), 1000,
                new Date(timeMillis), false, Transcription.TYPE_AUDIO, name, name, "");
        int added;
        try {
            // The new id opens the editor and, in label view, is linked to the current label; an
            // insert failure shows a toast instead.
            added = TranscriptionProvider.addTranscripcion(getActivity().getContentResolver(), transcription);
            editarTranscripcion(added);
            if (mView == MainActivity.SHOW_LABEL) {
                addLabel(added, mLabel);
            }
        } catch (Exception e) {
            Toast.makeText(mContext, getResources().getString(R.string.error_transcription_insert) + e.toString(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Media.getMedia's audio, video and doc codes route to audio, video and text import; other
     * codes and a null URI do nothing.
     */
    public void openFile(Uri uri) {
        if (uri != null) {
            // The type is decided from the URI string alone, before anything is opened.
            int type = Media.getMedia(uri.toString());
            switch (type) {
                case Media.MEDIA_AUDIO:
                    addAudioTranscripcion(uri);
                    break;
                case Media.MEDIA_VIDEO:
                    addVideoTranscripcion(uri);
                    break;
                case Media.MEDIA_DOC:
                    // A text file is read whole and stored as a new dictation through addDictado.
                    String data = UtilExtra.readFileTxt(mContext.getContentResolver(), uri);
                    addDictado(data);
                    break;
            }
        }
    }

    /**
     * Same flow as the audio import, but the duration, like the path, must be non-null and
     * non-empty, and the artist default is applied only after that check.
     */
    public void addVideoTranscripcion(Uri outputFileUri) {
        String name;
        String path;
        String artist;
        String duration;
        Transcription transcription;
        Cursor cursor;
        try {
            // Requests only the listed columns; a thrown exception leaves the cursor null, so the
            // retriever fallback runs.
            cursor = MediaStore.Video.query(getActivity().getContentResolver(), outputFileUri, new String[]{
                    MediaStore.Video.VideoColumns.DISPLAY_NAME,
                    MediaStore.Video.VideoColumns.DATA,
                    MediaStore.Video.VideoColumns.ARTIST,
                    MediaStore.Video.VideoColumns.DURATION,
                    MediaStore.Video.VideoColumns.MINI_THUMB_MAGIC
            });
        } catch (Exception e) {
            cursor = null;
            Log.e("MediaStore.Video.query", e.toString());
        }
        if (cursor != null && cursor.moveToFirst()) {
            try {
                name = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME));
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                artist = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.ARTIST));
                duration = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
            } finally {
                cursor.close();
            }
        } else {
            if (cursor != null)
                cursor.close();
            // Fallback for URIs with no MediaStore row: the metadata is read from the file through
            // the retriever.
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(mContext, outputFileUri);
            } catch (Exception e) {
                Toast.makeText(mContext, getResources().getString(R.string.error_open_audio) + ": "
                        + outputFileUri + ". " + e.toString(), Toast.LENGTH_SHORT).show();
                return;
            }
            artist = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            name = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            try {
                mediaMetadataRetriever.release();
            } catch (Exception e) {
            }
            // As in the audio import, a set open-with path replaces the URI path.
            path = (!mContentFile.isEmpty()) ? mContentFile : outputFileUri.getPath();
            if ((name == null) || name.isEmpty()) {
                if ((path != null) && (!path.isEmpty())) {
                    name = outputFileUri.getLastPathSegment();
                }
            }
        }
        // Unlike the audio import, a null duration rejects the file, so parseDouble below never
        // sees null.
        if ((path != null) && (duration != null) && !path.isEmpty() && !duration.isEmpty()) {
            if (artist == null) {
                artist = "<unknown>";
            }
            if (name != null) {
                // Only "%20" is replaced here; the audio import also rewrites "%2".
                name = name.replace("%20", " ");
            }
            long timeMillis = System.currentTimeMillis();
            transcription = new Transcription(-1, Uri.parse(path), artist, 0.0,
                    Double.parseDouble(duration), 1000, new Date(timeMillis),
                    false, Transcription.TYPE_VIDEO, name, name, "");
            int added;
            try {
                // As with audio, the editor opens first and the label link follows only in label
                // view.
                added = TranscriptionProvider.addTranscripcion(getActivity().getContentResolver(), transcription);
                editarTranscripcion(added);
                if (mView == MainActivity.SHOW_LABEL) {
                    addLabel(added, mLabel);
                }
            } catch (Exception e) {
                Toast.makeText(mContext, getResources().getString(R.string.error_transcription_insert) + e.toString(),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mContext, getResources().getString(R.string.error_invalid_file), Toast.LENGTH_LONG).show();
        }
    }

    private void showDlgDeleteTrascription() {
        // The positive button deletes the row in mId; the negative button only closes the dialog.
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        dlgAlert.setMessage(R.string.dialog_confirm_delete);
        dlgAlert.setPositiveButton(R.string.action_delete, new DeleteTranscriptionListener());
        dlgAlert.setNegativeButton(R.string.dialog_button_cancel, new CancelListener());
        dlgAlert.show();
    }

    /**
     * Deletes the transcription for the id stored when the menu was used, then reruns the current
     * query so the row disappears, or the welcome panel shows if none remain.
     */
    class DeleteTranscriptionListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int whichButton) {
            deleteTranscripcion(mId);
            refreshMainList();
            dialog.cancel();
        }
    }

    class CancelListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int whichButton) {
            dialog.cancel();
        }
    }

    /**
     * Public entry point for opening an existing or newly inserted transcription; it delegates to
     * showTranscripcion.
     */
    public void editarTranscripcion(int id) {
        showTranscripcion(id);
    }

    /**
     * Notifies the shared listener before launching the editor; EDITOR_RESULT has no branch in
     * onActivityResult. Package-private so the dialog listeners can call it.
     */
    final void showTranscripcion(int id) {
        if (mBuildAddListener != null) {
            mBuildAddListener.onBuildAdd();
        }
        Intent intent = new Intent(getActivity(), EditorActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        intent.putExtras(bundle);
        // The id travels in the "id" extra of the bundle.
        startActivityForResult(intent, MainActivity.EDITOR_RESULT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // STORAGE_RESULT is the request code that actionExport retries on.
        if (requestCode == UtilsPermission.STORAGE_RESULT) {
            if (UtilsPermission.checkGrantResults(grantResults)) {
                // After a grant, the export restarts for the same mId that was stored when the
                // menu was used.
                actionExport();
            } else {
                Toast.makeText(getActivity(), R.string.permission_denied_storage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Callback run by showTranscripcion just before each editor launch; it is registered through
     * setOnBuildAddListener and shared by all instances.
     */
    public interface BuildAddListener {
        void onBuildAdd();
    }
}
