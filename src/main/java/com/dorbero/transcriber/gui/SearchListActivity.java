/*
 * Hosts one list fragment under a toolbar that carries an inflated search view. Every change to
 * the search field passes the field's whole current text to the subclass's onSearch. The close
 * button empties the field, which in turn calls onSearch with "", and the back button finishes the
 * activity. onCreate calls createFragment last, after mSearchEditor is set, so a fragment that is
 * given mClearSearchListener can already clear the field.
 */
package com.dorbero.transcriber.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dorbero.transcriber.R;
import com.dorbero.transcriber.gui.adapters.ClearSearchListener;

/**
 * A list fragment under a toolbar that holds the search field, as MainActivity has it. Typing
 * passes the text to onSearch; the close button clears it and the back button finishes.
 */
public abstract class SearchListActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate, so mClearSearchListener and both button handlers can only run after
     * onCreate has filled it.
     */
    protected EditText mSearchEditor;

    /** Empties the search field when a fragment asks for it after changing its list. */
    protected final ClearSearchListener mClearSearchListener = new ClearSearchListener() {
        @Override
        public void onClearSearch() {
            // Clearing fires afterTextChanged, so the subclass's onSearch runs again with the
            // empty string and its list reloads unfiltered.
            mSearchEditor.getText().clear();
        }
    };

    protected abstract Fragment createFragment();

    protected abstract void onSearch(String text);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is hidden so that the search view, not a title, fills the toolbar.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Inflated with the toolbar as parent so it gets toolbar layout params, but not attached
        // yet; addView attaches it once its listeners are wired.
        View searchView = getLayoutInflater().inflate(R.layout.search_main, toolbar, false);
        mSearchEditor = searchView.findViewById(R.id.txtSearch);
        ImageButton imageButtonClose = searchView.findViewById(R.id.ibClose);
        ImageButton imageButtonBack = searchView.findViewById(R.id.ibBack);

        mSearchEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs for typed input and for programmatic setText or clear alike, each time with
                // the full text rather than the change.
                onSearch(editable.toString());
            }
        });

        imageButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSearchEditor.getText().clear();
            }
        });

        imageButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        toolbar.addView(searchView);

        // createFragment is called only here, after mSearchEditor is set and the listeners are in
        // place.
        getSupportFragmentManager().beginTransaction().replace(R.id.frListFragment, createFragment()).commit();
    }
}
