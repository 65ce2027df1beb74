/*
 * Shows the dictionary of pattern-to-replacement words stored through DictionaryProvider, filtered
 * by a search text, and lets the user add, edit and delete entries through dialogs.
 * onActivityCreated finds the views and loads the full list. refreshMainList(search) queries the
 * words, decides whether to show the add-word row and installs a fresh adapter whose click and
 * delete callbacks open the editor or a delete confirmation. Saving or deleting calls the
 * no-argument refreshMainList, which first tells the clear-search listener and then reloads with
 * an empty filter. Every method reaches the content resolver through getView(), so the calls only
 * work while the fragment's view exists.
 */
package com.dorbero.transcriber.gui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbero.transcriber.R;
import com.dorbero.transcriber.db.DictionaryProvider;
import com.dorbero.transcriber.gui.adapters.ClearSearchListener;
import com.dorbero.transcriber.gui.adapters.VocabularyRecyclerViewAdapter;
import com.dorbero.transcriber.models.Word;
import com.dorbero.transcriber.utils.UtilExtra;

import java.util.ArrayList;
import java.util.Date;

public class VocabularyFragment extends Fragment {

    private RecyclerView mRecyclerView;
    VocabularyRecyclerViewAdapter mAdapter;

    View mAddWordView;
    TextView mAddWordSearch;
    /**
     * Last search text given to refreshMainList; the add-word row passes it to the editor as the
     * new pattern.
     */
    String mSearch = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vocabulary, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here rather than in onCreateView, so getView() already returns the
        // inflated layout.
        mRecyclerView = getView().findViewById(R.id.main_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(llm);

        mAddWordView = getView().findViewById(R.id.rlAddWord);
        mAddWordSearch = getView().findViewById(R.id.lblSearchWord);

        mAddWordView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showEditorWord(mSearch, "");
            }
        });

        refreshMainList();
    }


    /**
     * Static, so one listener is shared by every instance of this fragment, and each call to the
     * setter replaces it for all of them.
     */
    private static ClearSearchListener mClearSearchListener;

    public void setOnClearSearchListener(ClearSearchListener listener){
        mClearSearchListener = listener;
    }


    /**
     * Runs after a save or delete: the listener clears its search input first, then the list is
     * reloaded with no filter so it matches the empty search.
     */
    private void refreshMainList() {
        if(mClearSearchListener != null) {
            mClearSearchListener.onClearSearch();
        }

        refreshMainList("");
    }

    /**
     * The column name "patron" and the search text go to DictionaryProvider.getWordList; the
     * search is also kept in mSearch and echoed in the add-word row label.
     */
    public void refreshMainList(String search) {
        mSearch = search;

        ArrayList<Word> wordList = DictionaryProvider.getWordList(
                getView().getContext().getContentResolver(),
                "patron", search);

        // The add-word row shows only for searches of 3 or more characters, the same minimum
        // addWord enforces, and only when no result's pattern equals the search exactly
        // (case-sensitive compareTo); e.g. search "casa" with results "casas" and "casa" hides it,
        // with only "casas" shows it.
        boolean addWordShow = search.length() >= 3;
        if(addWordShow) {
            for (Word w : wordList) {
                if (w.getPatron().compareTo(search) == 0) {
                    addWordShow = false;
                    break;
                }
            }
        }

        mAddWordView.setVisibility(addWordShow ? View.VISIBLE : View.GONE);
        mAddWordSearch.setText(search);

        // A new adapter is built on every refresh; the callbacks read items through the mAdapter
        // field, which at click time holds this latest adapter.
        mAdapter = new VocabularyRecyclerViewAdapter(wordList);
        mAdapter.setOnItemClickListener(new VocabularyRecyclerViewAdapter.AdapterClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                Word word = mAdapter.getItem(position);
                showEditorWord(word.getPatron(), word.getReemplazo());
            }
        });
        mAdapter.setOnDeleteItemListener(new VocabularyRecyclerViewAdapter.DeleteItemListener(){

            @Override
            public void onDeleteItem(int position, View view) {
                confirmDeleteWord(mAdapter.getItem(position).getId());
            }
        });

        mRecyclerView.setAdapter(mAdapter);
    }



    /**
     * Serves both new words (from the add-word row, empty replacement) and existing ones (item
     * click); OK hands both texts to addWord, which decides by pattern whether to insert or
     * update.
     */
    private void showEditorWord(String patron, String replacement){
        View v = LayoutInflater.from(new ContextThemeWrapper(
                getView().getContext(),
                R.style.AppCompatAlertDialogStyle))
                .inflate(R.layout.dialog_add_word, null);

        final TextView tbPatron = v.findViewById(R.id.tbPatron);
        final EditText tbReemplazo = v.findViewById(R.id.tbReemplazo);

        tbPatron.setText(patron);
        tbReemplazo.setText(replacement);
        tbReemplazo.setFocusable(true);
        // Puts the cursor after any prefilled replacement text so editing continues at its end.
        tbReemplazo.setSelection(tbReemplazo.getText().length());

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        alertBuilder.setTitle("");
        alertBuilder.setView(v);

        alertBuilder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addWord(tbPatron.getText().toString(), tbReemplazo.getText().toString());
                dialog.cancel();
            }
        });
        alertBuilder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertBuilder.show();
    }

    /**
     * On confirm the word is removed by id, and the no-argument refresh then clears the search as
     * well as reloading.
     */
    private void confirmDeleteWord(final int _id){
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        alertBuilder.setMessage(R.string.dialog_confirm_delete);

        alertBuilder.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteWord(_id);
                refreshMainList();
                dialog.cancel();
            }
        });
        alertBuilder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertBuilder.show();
    }

    private void deleteWord(int id) {
        DictionaryProvider.deleteWord(getView().getContext().getContentResolver(), id);
    }

    /**
     * Both texts are trimmed before checks, so " ab " becomes "ab" and is rejected as shorter than
     * 3; empty fields are reported before the length rule.
     */
    private void addWord(String patron, String replacement) {
        patron = UtilExtra.trim(patron);
        replacement = UtilExtra.trim(replacement);

        // Validar que no hayan campos vacios:
        if(patron.isEmpty() || replacement.isEmpty()) {
            Toast.makeText(getView().getContext(), getView().getContext().getResources().getString(R.string.error_empty_values), Toast.LENGTH_SHORT).show();
        } else if(patron.length() < 3) { // Fuerza a ingresar minimo 3 caracteres el patron.
            Toast.makeText(getView().getContext(), getView().getContext().getResources().getString(R.string.error_short_pattern), Toast.LENGTH_SHORT).show();
        } else {
            // Looking up the pattern first makes saving an existing pattern overwrite its
            // replacement instead of adding a second row.
            Word w = DictionaryProvider.getWordByPatron(getView().getContext().getContentResolver(), patron);
            if (w != null) {
                w.setReemplazo(replacement);
                DictionaryProvider.update(getView().getContext().getContentResolver(), w);
            } else {
                // New words get id -1 and the current time as their date.
                w = new Word(-1, patron, replacement, new Date(System.currentTimeMillis()));
                DictionaryProvider.addWord(getView().getContext().getContentResolver(), w);
            }

            // The list is refreshed only after a successful save; a rejected entry leaves list and
            // search as they were.
            refreshMainList();
        }
    }
}
