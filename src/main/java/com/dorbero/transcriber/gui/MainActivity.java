/*
 * Hosts the main screen: a navigation drawer whose rows choose which transcriptions MainFragment
 * lists (all, audio, video, dictation, archived or one label), a toolbar with sort, search and
 * billing actions, and floating buttons that start new audio, video or dictation entries. Each
 * change of view, sort order or search text ends in a call to MainFragment.refreshMainList built
 * from mSort, mView and mLabelSelect, and refreshCountList redraws the drawer counters from
 * TranscriptionProvider. A file opened from another app is recorded in mContentFile during
 * onCreate, passed to the fragment through newInstance and imported once in onResume. mOpenType
 * remembers which file action waited on the storage permission so onRequestPermissionsResult can
 * resume it, and mStatusApp, read from BillingHelper, decides whether the buy item and
 * interstitial ads appear.
 */
package com.dorbero.transcriber.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.dorbero.transcriber.R;
import com.dorbero.transcriber.billing.BillingHelper;
import com.dorbero.transcriber.billing.IabHelper;
import com.dorbero.transcriber.db.LabelProvider;
import com.dorbero.transcriber.db.LabelXTProvider;
import com.dorbero.transcriber.db.TranscriptionProvider;
import com.dorbero.transcriber.gui.customViews.ScrimInsetsFrameLayout;
import com.dorbero.transcriber.gui.fragments.MainFragment;
import com.dorbero.transcriber.models.Label;
import com.dorbero.transcriber.models.ManagerTypeface;
import com.dorbero.transcriber.models.Transcription;
import com.dorbero.transcriber.utils.Media;
import com.dorbero.transcriber.utils.UtilExtra;
import com.dorbero.transcriber.utils.UtilsDevice;
import com.dorbero.transcriber.utils.UtilsMiscellaneous;
import com.dorbero.transcriber.utils.UtilsPermission;

import java.util.ArrayList;

import net.i2p.android.ext.floatingactionbutton.FloatingActionButton;
import net.i2p.android.ext.floatingactionbutton.FloatingActionsMenu;

public class MainActivity extends AppCompatActivity implements
        View.OnClickListener {
    /**
     * View codes passed as the second argument of MainFragment.refreshMainList; onClick stores one
     * of them in mView for each drawer row, and SHOW_LABEL is only meaningful together with
     * mLabelSelect.
     */
    public static final int SHOW_ALL = 0;
    public static final int SHOW_AUDIO = 1;
    public static final int SHOW_VIDEO = 2;
    public static final int SHOW_DIC = 3;
    public static final int SHOW_ARCHIVED = 4;
    public static final int SHOW_LABEL = 5;
    /**
     * Number of counted ad opportunities, kept under the "showAdd" key of APP_PREFERENCES, that
     * must accumulate before isShowAdd loads an interstitial and showAdd displays it.
     */
    public static final int SHOW_ADD_COUNT = 4;
    public static final String APP_PREFERENCES = "appPreferences";
    public static final int EDITOR_RESULT = 88;
    /**
     * The drawer root holds SIZE_NAV fixed children; initializeLabels treats every child beyond
     * that count as a label row and inserts label rows at START_INSERT_LABEL. With three labels
     * the root has 13 children and the label rows sit at indexes 7 to 9.
     */
    private static final int SIZE_NAV = 10;
    private static final int START_INSERT_LABEL = 7;
    /**
     * Positions in the options menu: MENU_OPTIONS is the top-level item whose submenu holds the
     * buy item at MENU_BILLING and the delete-label item at MENU_DELETE_LABEL, so the two
     * constants equal to 2 index different menu levels.
     */
    private static final int MENU_BILLING = 4;
    private static final int MENU_DELETE_LABEL = 2;
    private static final int MENU_OPTIONS = 2;
    /**
     * Request codes for the pickers, also stored in mOpenType so a storage grant can resume the
     * action that asked for it; ACTION_GET_STORAGE_FILE starts no activity and only resumes
     * openSavedFile.
     */
    public static final int ACTION_GET_AUDIO = 12;
    public static final int ACTION_GET_VIDEO = 13;
    public static final int ACTION_GET_FILE = 14;
    public static final int ACTION_GET_STORAGE_FILE = 15;

    private DrawerLayout                mDrawerLayout;
    private LinearLayout                mNavDrawerEntriesRootView;
    private FrameLayout                 mFrameLayout_Home;
    private View                        mFrameLayout_Labels;
    private Toolbar                     mToolbar;
    private FloatingActionsMenu         mFab;
    private FloatingActionButton        mFabSingle;
    Intent                              mIntent;
    private Menu                        mMainMenu;
    InputMethodManager                  mInputMethodManager;

    private TextView mTextView_HomeCount;   private TextView mTextView_AudioCount; private TextView mTextView_VideoCount;
    private TextView mTextView_DicCount;    private TextView mTextView_ArCount;

    /**
     * mStatusApp starts at 99, which onCreateOptionsMenu takes as not yet loaded, and is later
     * copied from BillingHelper; 0 hides the buy item and stops ads, -1 makes fillBilling request
     * a refresh. mLabelSelect is the label id used with SHOW_LABEL, -1 until a label row is
     * clicked and left unchanged when other views are chosen.
     */
    private int mStatusApp = 99,
                mView = SHOW_ALL,
                mOpenType = 0,
                mLabelSelect = -1;
    /**
     * Sort string handed to the fragment: a column name followed by " ASC" or " DESC", flipped by
     * sortList.
     */
    private String mSort = "fecha DESC";
    /**
     * Path or URI string of a file received through an ACTION_VIEW or ACTION_EDIT intent; empty
     * means nothing is pending, and openContentFile empties it after one attempt.
     */
    private String mContentFile = "";
    /**
     * Index in mNavDrawerEntriesRootView of the row onRowPressed last selected, reselected when a
     * click lands on a row that method does not track.
     */
    private int mLastViewSelected = 0;

    private MainFragment               mMainFragment;
    private Handler                     mHandler = new Handler();
    private InterstitialAd              interstitialAd;
    private BillingHelper               mBilling = null;
    private View                        mSearchView;
    private EditText                    mSearchEditor;

    //Handlers
    private Runnable HandlerFabCollapse = new Runnable() {
        @Override
        public void run() {
            // Run from delayed posts by the drawer slide (100 ms) and the three small floating
            // buttons (1000 ms), so the expanded menu closes after the slide or action has begun.
            mFab.collapse();
        }
    };

    /**
     * Posted 200 ms after openSearchView shows the editor; focus and the forced keyboard are
     * requested only once the editor is visible.
     */
    private Runnable HandlerOpenSearchEditor = new Runnable() {
        @Override
        public void run() {
            mSearchEditor.requestFocus();
            //show the soft keyboard
            mInputMethodManager.showSoftInput(mSearchEditor, InputMethodManager.SHOW_FORCED);
        }
    };
    //End Handlers

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The headset alert flag is written false on every creation, so any reader of it starts
        // from false each time this activity is built.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Establecer variables en 'false'.
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("preference_alert_headset_start", false);
        edit.apply();

        // Until something stores true under preference_step, the help screen opens on every
        // creation.
        if (!preferences.getBoolean("preference_step", false)) {
            showHelpActivity();
        }

        // Only a fresh start reads the launching intent, so a recreated activity does not record
        // the file again. mIntent stays assigned because openSavedFile reads it again after a
        // permission grant.
        if (savedInstanceState == null) {
            mIntent = getIntent();
            if (
                    (mIntent != null) &&
                            (
                                    Intent.ACTION_VIEW.equals(mIntent.getAction()) ||
                                            Intent.ACTION_EDIT.equals(mIntent.getAction()))) {
                // This only records mContentFile (after the storage grant when it is not granted
                // yet), and openContentFile hands it to the fragment's import.
                openSavedFile();
            }

        }

        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // initialize must follow openSavedFile, since it builds MainFragment with
        // newInstance(mContentFile) and so passes along the file recorded above.
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A file recorded in onCreate is imported here, once initialize has created the fragment;
        // openContentFile then empties mContentFile so a later resume does nothing.
        if (!mContentFile.isEmpty()) {
            openContentFile();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The system delivers onActivityResult before onResume, so dropping a pending file here
        // keeps onResume from importing it on top of the picker result.
        if (!mContentFile.isEmpty()) {
            mContentFile = "";
        }

        // Each picker returns its choice as the result intent's data URI, which the fragment turns
        // into a new audio or video transcription or opens as a file.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case ACTION_GET_AUDIO:
                    mMainFragment.addAudioTranscripcion(data.getData());
                    break;
                case ACTION_GET_VIDEO:
                    mMainFragment.addVideoTranscripcion(data.getData());
                    break;
                case ACTION_GET_FILE:
                    mMainFragment.openFile(data.getData());
                    break;
            }
        }

        // Results for request 12345 go to BillingHelper; fillBilling then builds a new helper and
        // rereads mStatusApp, and a thank-you dialog follows a successful purchase.
        if (requestCode == 12345) {

            mBilling.handleActivityResult(requestCode, resultCode, data);
            fillBilling();
            if (resultCode == Activity.RESULT_OK) {
                BillingHelper.showThanksBillings(this);
            }
        }

        // The editor's results (MainFragment's request EDITOR_RESULT, which arrives here with the
        // fragment's request index in the high bits) reload the drawer's label rows.
        if ((requestCode & 0xffff) == EDITOR_RESULT) {
            initializeLabels();
        }

        // While the status is not 0, every returning result is a chance to show a loaded
        // interstitial; showAdd decides using the stored counter.
        if (mStatusApp != 0)
            showAdd();

        // The list and counters are redrawn after every result, whatever its request code or
        // outcome.
        refreshMainList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        mMainMenu = menu;

        // The first menu creation loads billing because 99 is the initial status; mMainMenu is
        // assigned before this so disabledBuyMenu can reach the buy item.
        if (mStatusApp == 99) {
            fillBilling();
        }

        if (mStatusApp == 0) {
            disabledBuyMenu();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every case only changes state or starts an action; the return value is always the
        // superclass's result.
        switch (id) {
            case R.id.action_sort_name:
                // Choosing the same column again flips the direction; see sortList for the traced
                // strings.
                sortList("nombreArchivo");
                break;
            case R.id.action_sort_date:
                sortList("fecha");
                break;
            case R.id.action_search:
                openSearchView();
                break;
            case R.id.action_delete_label:
                showDlgDeleteLabel(mLabelSelect);
                break;
            case R.id.action_settings:
                showSettings();
                break;
            case R.id.action_folder:
                showDlgFolder();
                break;
            case R.id.action_billing:
                mBilling.buyPremium();
                break;
            // After the purchase reset, fillBilling rebuilds the helper so mStatusApp and the buy
            // item reflect the new state.
            case R.id.action_billing_clear:
                mBilling.resetPremium();
                fillBilling();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // The account header only closes the drawer and is kept away from the cast below, which
        // requires every other clicked view to be a FrameLayout.
        if (view.getId() == R.id.navigation_drawer_account_view) {
            mDrawerLayout.closeDrawer(Gravity.START);
            return;
        }

        // The delete-label item is hidden before any row is handled; only the label case turns it
        // back on.
        setMenuLabelVisibility(false);
        mFab.collapse();

        // Clicking the row that is already selected just closes the drawer without refreshing the
        // list.
        if (view.isSelected()) {
            mDrawerLayout.closeDrawer(Gravity.START);
            return;
        }

        onRowPressed((FrameLayout) view);

        switch (view.getId()) {
            case R.id.navigation_drawer_items_list_linearLayout_home:
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(getString(R.string.nav_drawer_item_home));
                mView = SHOW_ALL;
                mFab.setVisibility(View.VISIBLE);
                mFabSingle.setVisibility(View.GONE);

                refreshMainList();
                break;
            case R.id.navigation_drawer_items_list_linearLayout_audio:
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(getString(R.string.nav_drawer_item_audio));
                mView = SHOW_AUDIO;
                mFab.setVisibility(View.GONE);
                mFabSingle.setVisibility(View.VISIBLE);
                // The single button's listener is replaced on each view change: the audio view
                // opens the audio picker, the video view the video picker and the dictation view a
                // new empty dictation.
                mFabSingle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAudioList();
                    }
                });

                refreshMainList();
                break;
            case R.id.navigation_drawer_items_list_linearLayout_video:
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(getString(R.string.nav_drawer_item_video));
                mView = SHOW_VIDEO;
                mFab.setVisibility(View.GONE);
                mFabSingle.setVisibility(View.VISIBLE);
                mFabSingle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showVideoList();
                    }
                });

                refreshMainList();
                break;
            case R.id.navigation_drawer_items_list_linearLayout_dic:
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(getString(R.string.nav_drawer_item_dic));
                mView = SHOW_DIC;
                mFab.setVisibility(View.GONE);
                mFabSingle.setVisibility(View.VISIBLE);
                mFabSingle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMainFragment.addDictado("");
                    }
                });

                refreshMainList();
                break;
            // All label rows share this id; the Label stored in the row's tag by initializeLabels
            // supplies both the id for mLabelSelect and the toolbar title.
            case R.id.navigation_drawer_items_list_linearLayout_labels:
                Label label = (Label) view.getTag();
                mLabelSelect = label.getId();
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(label.getName());
                mView = SHOW_LABEL;
                setMenuLabelVisibility(true);
                mFab.setVisibility(View.VISIBLE);
                mFabSingle.setVisibility(View.GONE);
                mFab.collapse();
                refreshMainList();
                break;
            case R.id.navigation_drawer_items_list_linearLayout_archive:
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(getString(R.string.nav_drawer_item_archive));
                mView = SHOW_ARCHIVED;
                mFab.setVisibility(View.GONE);
                mFabSingle.setVisibility(View.GONE);
                refreshMainList();
                break;
            // Settings and help only start other activities and leave mView and the list
            // unchanged.
            case R.id.navigation_drawer_items_list_linearLayout_settings:
                showSettings();
                break;
            case R.id.navigation_drawer_items_list_linearLayout_help:
                showHelpActivity();
                break;
        }
    }

    /**
     * Rebuilds the label rows between the fixed drawer entries. Old rows are removed first: with
     * 13 children, 13 - 10 = 3 views are removed starting at index 7, leaving the fixed SIZE_NAV
     * children.
     */
    private void initializeLabels() {
        ArrayList<Label> labels;
        labels = LabelProvider.getLabelList(getApplicationContext().getContentResolver());

        if (mNavDrawerEntriesRootView.getChildCount() > SIZE_NAV) {
            mNavDrawerEntriesRootView.removeViews(START_INSERT_LABEL,
                    (mNavDrawerEntriesRootView.getChildCount() - SIZE_NAV));
        }

        // Every row is inserted at the same index, so the provider's order ends up reversed:
        // labels A, B, C read C, B, A in the drawer. Each row runs its own count query, and a
        // count of 0 leaves the count text blank.
        if (labels.size() > 0) {
            mFrameLayout_Labels.setVisibility(View.VISIBLE);

            for (Label label : labels) {
                View pView = getLayoutInflater().inflate(R.layout.view_new_label, null);
                pView.setTag(label);
                TextView txtLabel = pView.findViewById(R.id.txtLabel);
                TextView txtCount = pView.findViewById(R.id.txtLabelCount);

                int intCount = LabelXTProvider.getLabelCount(getApplicationContext(), label.getId());

                txtLabel.setText(label.getName());
                txtCount.setText((intCount > 0) ? "" + intCount : "");
                pView.setOnClickListener(this);
                mNavDrawerEntriesRootView.addView(pView, START_INSERT_LABEL);
            }

        } else {
            mFrameLayout_Labels.setVisibility(View.GONE);
        }

    }

    /**
     * Binds the drawer, toolbar, search bar and floating buttons, then creates and commits
     * MainFragment; every later call into mMainFragment or the count views depends on this having
     * run from onCreate.
     */
    @SuppressLint("InflateParams")
    private void initialize() {
        FrameLayout mFrameLayoutAudio;
        FrameLayout mFrameLayoutVideo;
        FrameLayout mFrameLayoutDic;
        FrameLayout mFrameLayoutArchive;
        FrameLayout mFrameLayoutSettings;
        FrameLayout mFrameLayoutHelp;

        TextView mTextView_Home;    TextView mTextView_Audio; TextView mTextView_Video;
        TextView mTextView_Dic;     TextView mTextView_Ar;    TextView mTextView_Settings;
        TextView mTextView_Help;


        mToolbar = findViewById(R.id.toolbar);
        // If installing the toolbar as action bar throws, mToolbar becomes null and the drawer
        // toggle below is built without a toolbar.
        try {
            setSupportActionBar(mToolbar);
        } catch (Throwable e) {
            mToolbar = null;
        }

        mNavDrawerEntriesRootView = findViewById(R.id.navigation_drawer_linearLayout_entries_root_view);

        mFrameLayout_Home = findViewById(R.id.navigation_drawer_items_list_linearLayout_home);
        mFrameLayoutAudio = findViewById(R.id.navigation_drawer_items_list_linearLayout_audio);
        mFrameLayoutVideo = findViewById(R.id.navigation_drawer_items_list_linearLayout_video);
        mFrameLayoutDic = findViewById(R.id.navigation_drawer_items_list_linearLayout_dic);
        mFrameLayoutArchive = findViewById(R.id.navigation_drawer_items_list_linearLayout_archive);
        mFrameLayoutSettings = findViewById(R.id.navigation_drawer_items_list_linearLayout_settings);
        mFrameLayoutHelp = findViewById(R.id.navigation_drawer_items_list_linearLayout_help);

        mTextView_Home = findViewById(R.id.navigation_drawer_items_textView_home);
        mTextView_Audio = findViewById(R.id.navigation_drawer_items_textView_audio);
        mTextView_Video = findViewById(R.id.navigation_drawer_items_textView_video);
        mTextView_Dic = findViewById(R.id.navigation_drawer_items_textView_dic);
        mTextView_Ar = findViewById(R.id.navigation_drawer_items_textView_archive);
        mTextView_Settings = findViewById(R.id.navigation_drawer_items_textView_settings);
        mTextView_Help = findViewById(R.id.navigation_drawer_items_textView_help);

        mTextView_HomeCount = findViewById(R.id.navigation_drawer_items_textView_home_count);
        mTextView_AudioCount = findViewById(R.id.navigation_drawer_items_textView_audio_count);
        mTextView_VideoCount = findViewById(R.id.navigation_drawer_items_textView_video_count);
        mTextView_DicCount = findViewById(R.id.navigation_drawer_items_textView_dic_count);
        mTextView_ArCount = findViewById(R.id.navigation_drawer_items_textView_archive_count);

        mTextView_Home.setTypeface(ManagerTypeface.getTypeface(this, R.string.typeface_roboto_medium));
        mTextView_Audio.setTypeface(ManagerTypeface.getTypeface(this, R.string.typeface_roboto_medium));
        mTextView_Video.setTypeface(ManagerTypeface.getTypeface(this, R.string.typeface_roboto_medium));
        mTextView_Dic.setTypeface(ManagerTypeface.getTypeface(this, R.string.typeface_roboto_medium));
        mTextView_Ar.setTypeface(ManagerTypeface.getTypeface(this, R.string.typeface_roboto_medium));
        mTextView_Settings.setTypeface(ManagerTypeface.getTypeface(this, R.string.typeface_roboto_medium));
        mTextView_Help.setTypeface(ManagerTypeface.getTypeface(this, R.string.typeface_roboto_medium));

        mDrawerLayout = findViewById(R.id.main_activity_DrawerLayout);
        mDrawerLayout.setStatusBarBackgroundColor(ContextCompat.getColor(this.getApplicationContext(), R.color.primaryDark));
        ScrimInsetsFrameLayout scrimInsetsFrameLayout = findViewById(R.id.main_activity_navigation_drawer_rootLayout);

        // The toggle forwards a slide offset of 0, so its icon never animates with the drawer, and
        // every slide event posts a FAB collapse 100 ms later.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this,
                mDrawerLayout, mToolbar, R.string.empty, R.string.empty) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                mHandler.postDelayed(HandlerFabCollapse, 100);
                super.onDrawerSlide(drawerView, 0);
            }
        };
        mDrawerLayout.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        // The drawer is as wide as the screen minus one action bar height, capped at
        // navigation_drawer_max_width. A 1080 px screen with a 168 px action bar and a 960 px cap
        // gives min(912, 960) = 912 px.
        int actionBarSize = UtilsMiscellaneous.getThemeAttributeDimensionSize(this,
                android.R.attr.actionBarSize);
        int widthAvailable = UtilsDevice.getScreenWidth(this) - actionBarSize;
        int widthMax = getResources().getDimensionPixelSize(R.dimen.navigation_drawer_max_width);
        scrimInsetsFrameLayout.getLayoutParams().width = Math.min(widthAvailable, widthMax);

        mFrameLayout_Home.setOnClickListener(this);
        mFrameLayoutAudio.setOnClickListener(this);
        mFrameLayoutVideo.setOnClickListener(this);
        mFrameLayoutDic.setOnClickListener(this);
        mFrameLayoutArchive.setOnClickListener(this);
        mFrameLayoutSettings.setOnClickListener(this);
        mFrameLayoutHelp.setOnClickListener(this);
        // Home starts selected, matching the initial mView of SHOW_ALL.
        mFrameLayout_Home.setSelected(true);

        // Looked up before initializeLabels, which shows it when at least one label exists and
        // hides it otherwise.
        mFrameLayout_Labels = findViewById(R.id.navigation_drawer_labels);

        initializeLabels();

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_activity_main);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_menu_white_24dp));
        }

        mSearchView = getLayoutInflater().inflate(R.layout.search_main, null);
        mSearchEditor = mSearchView.findViewById(R.id.txtSearch);
        ImageButton imageButtonClose = mSearchView.findViewById(R.id.ibClose);
        ImageButton imageButtonBack = mSearchView.findViewById(R.id.ibBack);

        mSearchView.setVisibility(View.GONE);
        // Every edit of the query refreshes the list with the current sort, view and label plus
        // the text, so clearing a non-empty query in closeSearchView reloads the list unfiltered.
        mSearchEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                mMainFragment.refreshMainList(mSort, mView, mLabelSelect, editable.toString());
            }
        });

        imageButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeSearchView();
            }
        });

        imageButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeSearchView();
            }
        });

        // The search bar lives inside the toolbar and stays hidden until openSearchView.
        mToolbar.addView(mSearchView);

        mFab = findViewById(R.id.fab);
        mFabSingle = findViewById(R.id.fabSingle);
        mFabSingle.setVisibility(View.GONE);
        mFab.collapse();

        // Each small button starts its action and then collapses the menu one second later.
        findViewById(R.id.fab_audio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAudioList();
                mHandler.postDelayed(HandlerFabCollapse, 1000);
            }
        });

        findViewById(R.id.fab_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVideoList();
                mHandler.postDelayed(HandlerFabCollapse, 1000);
            }
        });

        findViewById(R.id.fab_dic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMainFragment.addDictado("");
                mHandler.postDelayed(HandlerFabCollapse, 1000);
            }
        });

        // The fragment receives the pending file at creation, and its ad listener is registered
        // before the commit so the fragment can call it once built.
        mMainFragment = MainFragment.newInstance(mContentFile);
        mMainFragment.setOnBuildAddListener(new MainFragment.BuildAddListener() {
            // Ads are prepared only after fillBilling has created mBilling; in debug mode the
            // request is built with test devices, otherwise with a plain builder.
            @Override
            public void onBuildAdd() {
                //Init Add
                if (mBilling != null) {
                    //Add Dev Settings
                    AdRequest.Builder builder;
                    if (mBilling.isDebug()) {
                        builder = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                                .addTestDevice("INSERT_YOUR_HASHED_DEVICE_ID_HERE");
                    } else {
                        builder = new AdRequest.Builder();
                    }

                    AdRequest adRequest = builder.build();

                    // isShowAdd counts this call as one opportunity; once the count reaches
                    // SHOW_ADD_COUNT a new interstitial starts loading, and showAdd displays it on
                    // a later activity result.
                    if (isShowAdd()) {
                        interstitialAd = new InterstitialAd(getApplicationContext());
                        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
                        interstitialAd.loadAd(adRequest);
                    }
                }
            }
        });
        getSupportFragmentManager().beginTransaction().replace(R.id.frMainFragment, mMainFragment).commit();

        refreshCountList();
    }

    /**
     * Hides the buy entry if the options menu exists; before onCreateOptionsMenu has run there is
     * no menu and the call does nothing.
     */
    private void disabledBuyMenu() {
        if (mMainMenu != null) {
            mMainMenu.getItem(MENU_OPTIONS).getSubMenu().getItem(MENU_BILLING).setVisible(false);
        }
    }

    private void setMenuLabelVisibility(boolean blnVisible) {
        if (mMainMenu != null) {
            mMainMenu.getItem(MENU_OPTIONS).getSubMenu().getItem(MENU_DELETE_LABEL).setVisible(blnVisible);
        }
    }

    /**
     * Creates a new BillingHelper on each call and copies its status. A status of -1 blocks the
     * calling thread for 500 ms and then asks the helper to refresh; the callback rereads the
     * status and hides the buy item if it became 0. The last check covers a status that was 0 from
     * the start.
     */
    private void fillBilling() {
        mBilling = new BillingHelper(this);
        mStatusApp = mBilling.getStatusApp();

        if (mStatusApp == -1) {
            try {
                Thread.sleep(500);
            }catch(InterruptedException ie) {
                Log.e("fillBilling: ", ie.toString());
            }

            mBilling.refreshStatusApp(new IabHelper.OnIabProcessFinishedListener() {
                @Override
                public void onIabProcessFinished(boolean mInventory) {
                    mStatusApp = mBilling.getStatusApp();
                    if (mStatusApp == 0) {
                        disabledBuyMenu();
                    }
                }
            });
        }

        if (mStatusApp == 0) {
            disabledBuyMenu();
        }
    }

    /**
     * Selects the clicked row and unselects every other tracked row, where tracked means all
     * children except the last two of the root. If the clicked view is not among them, the row at
     * mLastViewSelected is selected again, and the drawer closes in both cases.
     */
    private void onRowPressed(FrameLayout layout) {
        View pView;
        boolean blnItemSelected = false;

        for (int intIdx = 0; intIdx < mNavDrawerEntriesRootView.getChildCount(); intIdx++) {
            if (intIdx < mNavDrawerEntriesRootView.getChildCount() - 2) {
                pView = mNavDrawerEntriesRootView.getChildAt(intIdx);
                pView.setSelected(pView == layout);
                if (pView == layout) {
                    mLastViewSelected = intIdx;
                    blnItemSelected = true;
                }
            }
        }

        if (!blnItemSelected) {
            pView = mNavDrawerEntriesRootView.getChildAt(mLastViewSelected);
            pView.setSelected(true);
        }

        mDrawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Puts the toolbar into search mode by hiding its first two menu items, the FAB and the home
     * indicator; HandlerOpenSearchEditor gives the editor focus 200 ms later.
     */
    private void openSearchView() {
        mSearchView.setVisibility(View.VISIBLE);
        mSearchEditor.setVisibility(View.VISIBLE);
        mToolbar.getMenu().getItem(0).setVisible(false);
        mToolbar.getMenu().getItem(1).setVisible(false);
        mFab.setVisibility(View.GONE);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
        mHandler.postDelayed(HandlerOpenSearchEditor, 200);
    }

    /**
     * Hides the keyboard, the bar and the editor, and shows the FAB and the first two menu items
     * again; the text is cleared last, so its watcher refresh runs with an empty query.
     */
    private void closeSearchView() {
        mInputMethodManager.hideSoftInputFromWindow(mSearchEditor.getWindowToken(), 0);
        mSearchView.setVisibility(View.GONE);
        mSearchEditor.setVisibility(View.GONE);
        mFab.setVisibility(View.VISIBLE);
        mToolbar.getMenu().getItem(0).setVisible(true);
        mToolbar.getMenu().getItem(1).setVisible(true);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSearchEditor.getText().clear();
    }

    /**
     * Keeps the column and flips the direction when the column is the current ascending one,
     * otherwise starts ascending. From "fecha DESC", sortList("fecha") gives "fecha ASC", a second
     * call gives "fecha DESC", and sortList("nombreArchivo") then gives "nombreArchivo ASC".
     */
    private void sortList(String typeSort) {
        if (mSort.compareTo(typeSort + " ASC") == 0)
            mSort = typeSort + " DESC";
        else
            mSort = typeSort + " ASC";

        refreshMainList();
    }

    /**
     * Reloads the list with no search text and then redraws the counters.
     */
    private void refreshMainList() {
        mMainFragment.refreshMainList(mSort, mView, mLabelSelect);

        refreshCountList();
    }

    /**
     * Expects at least five counts, in the order all, audio, video, dictation, archived; a count
     * of 0 leaves the label blank instead of showing 0.
     */
    private void refreshCountList() {
        ArrayList<Integer> arrayList = TranscriptionProvider.getCountAll(getApplicationContext());

        Integer all = arrayList.get(0);
        Integer audio = arrayList.get(1);
        Integer video = arrayList.get(2);
        Integer diccionario = arrayList.get(3);
        Integer archived = arrayList.get(4);

        mTextView_HomeCount.setText(all > 0 ? all.toString() : "");
        mTextView_AudioCount.setText(audio > 0 ? audio.toString() : "");
        mTextView_VideoCount.setText(video > 0 ? video.toString() : "");
        mTextView_DicCount.setText(diccionario > 0 ? diccionario.toString() : "");
        mTextView_ArCount.setText(archived > 0 ? archived.toString() : "");
    }

    /**
     * Imports the pending file according to the text after its last dot, compared in lower case.
     * "txt" is read and, when not empty, becomes a new dictation; "3gp" and "mp4" go to video and
     * anything else to audio. For media, a transcription already stored under the same URI string
     * is opened for editing instead of being added.
     */
    private void openContentFile() {
        ContentResolver cr = getContentResolver();
        mMainFragment.setContentFile(mContentFile);
        Uri uri = Uri.parse(mContentFile);
        int intFind = mContentFile.lastIndexOf(".");

        if ((intFind > 0) && intFind < mContentFile.length()) {
            String ext = mContentFile.substring(mContentFile.lastIndexOf(".") + 1);

            if (ext.toLowerCase().compareTo("txt") == 0) {
                String txt = UtilExtra.readFileTxt(cr, uri);
                if (!txt.isEmpty()) {
                    mMainFragment.addDictado(txt);
                }
            } else {
                if ((ext.toLowerCase().compareTo("3gp") == 0) || (ext.toLowerCase().compareTo("mp4")) == 0) {

                    // Lookup or import failures are only logged, and the pending file is still
                    // cleared below.
                    try {
                        Transcription cp = TranscriptionProvider.getTranscripcionByURI(getContentResolver(), mContentFile);
                        if (cp == null) {
                            mMainFragment.addVideoTranscripcion(uri);
                        } else {
                            mMainFragment.editarTranscripcion(cp.getId());
                        }
                    } catch (Exception ex) {
                        Log.e("VIDEO getTranscripcion", ex.toString());
                    }

                } else {

                    try {
                        Transcription cp = TranscriptionProvider.getTranscripcionByURI(getContentResolver(), mContentFile);
                        if (cp == null) {
                            mMainFragment.addAudioTranscripcion(uri);
                        } else {
                            mMainFragment.editarTranscripcion(cp.getId());
                        }
                    } catch (Exception ex) {
                        Log.e("AUDIO getTranscripcion", ex.toString());
                    }
                }
            }
        }

        // The pending file is cleared even on failure, here and in the fragment, so it is
        // attempted only once and no later import takes its path.
        mContentFile = "";
        mMainFragment.setContentFile(mContentFile);
    }

    /**
     * Each picker method records its action in mOpenType before the permission check, so when
     * checkReadPermission returns false the action can be resumed by onRequestPermissionsResult
     * after a grant.
     */
    private void showVideoList() {
        mOpenType = ACTION_GET_VIDEO;
        if (UtilsPermission.checkReadPermission(this)) {
            startActivityForResult(new Intent(this, VideoListActivity.class), ACTION_GET_VIDEO);
        }
    }

    /**
     * Turns the intent's URI into a file path where possible: the provider's DATA column is used
     * only if it is non-null and starts with the external storage directory. Otherwise, including
     * when the query returns no cursor or reading the column throws, the URI string itself is
     * kept; a null URI leaves mContentFile empty.
     */
    private void openSavedFile() {
        mOpenType = ACTION_GET_STORAGE_FILE;
        if (UtilsPermission.checkReadPermission(this)) {
            Uri uri;
            uri = mIntent.getData();

            if (uri != null) {

                Cursor cursor = getContentResolver().query(uri, null, null, null, null);

                if (cursor != null) {
                    try {
                        cursor.moveToFirst();

                        try {
                            mContentFile = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));

                            if (mContentFile == null || !mContentFile.startsWith(
                                    Environment.getExternalStorageDirectory().getPath())) {
                                mContentFile = uri.toString();
                            }
                        } catch (Exception ex) {
                            mContentFile = uri.toString();
                        }
                    } finally {
                        cursor.close();
                    }
                } else {
                    mContentFile = uri.toString();
                }
            }
        }
    }

    private void showAudioList() {
        mOpenType = ACTION_GET_AUDIO;
        if (UtilsPermission.checkReadPermission(this)) {
            startActivityForResult(new Intent(this, AudioListActivity.class), ACTION_GET_AUDIO);
        }
    }

    private void showSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * On confirm the label is deleted, the label rows are rebuilt and a click on Home is
     * simulated; since the label row rather than Home was selected, that click runs the home case,
     * which sets mView to SHOW_ALL and hides the delete item.
     */
    private void showDlgDeleteLabel(final int lid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(R.string.dialog_confirm_delete_label);
        builder.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                LabelProvider.deleteLabel(getContentResolver(), lid);
                initializeLabels();
                dialog.cancel();
                mFrameLayout_Home.performClick();

            }
        });
        builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void showHelpActivity() {
        startActivity(new Intent(this, HelpActivity.class));
    }

    /**
     * Opens the folder picker; its result reaches mMainFragment.openFile through ACTION_GET_FILE.
     */
    public void showDlgFolder() {
        mOpenType = ACTION_GET_FILE;
        if (UtilsPermission.checkReadPermission(this)) {
            Intent intentDlgFolder = new Intent(this, FolderDialogActivity.class);
            Bundle bundle = new Bundle();
            // The folder dialog is opened with "media" set to MEDIA_ALL.
            bundle.putInt("media", Media.MEDIA_ALL);
            intentDlgFolder.putExtras(bundle);
            startActivityForResult(intentDlgFolder, ACTION_GET_FILE);
        }
    }

    /**
     * Shows the interstitial only when it has finished loading and the counter has reached
     * SHOW_ADD_COUNT, resetting the counter to 0 at that moment; in every other case nothing
     * changes.
     */
    private void showAdd() {
        SharedPreferences sharedPreferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        int showAdd = sharedPreferences.getInt("showAdd", 0);

        if ((interstitialAd != null) && (interstitialAd.isLoaded())) {
            if (showAdd >= SHOW_ADD_COUNT) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("showAdd", 0);
                editor.apply();
                interstitialAd.show();
            }
        }
    }

    /**
     * Counts one ad opportunity and reports whether the count has reached SHOW_ADD_COUNT. From a
     * stored 0, the first three calls store 1, 2 and 3 and return false; the fourth stores 4 and
     * returns true, and later calls keep returning true until showAdd resets the counter. With
     * status 0 nothing is counted.
     */
    private boolean isShowAdd() {
        if (mStatusApp != 0) {
            SharedPreferences sharedPreferences = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            int showAdds = sharedPreferences.getInt("showAdd", 0) + 1;
            boolean blnShow = showAdds >= SHOW_ADD_COUNT;

            editor.putInt("showAdd", showAdds);
            editor.apply();

            return blnShow;
        }

        return false;
    }

    /**
     * Everything the superclass saved, including view and fragment state, is removed, so a
     * recreated activity starts without it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.clear();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, which the platform delivers when a request is cancelled, is ignored.
        if (grantResults == null || grantResults.length <= 0) {
            return;
        }

        switch (requestCode) {
            case UtilsPermission.STORAGE_RESULT:
                // MainFragment.actionExport asks through this activity, so the answer is passed on.
                mMainFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case UtilsPermission.READ_EXTERNAL_STORAGE_RESULT: {

                // Only the first result is checked; a grant resumes the action stored in
                // mOpenType, and a refusal shows a toast.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    switch (mOpenType) {
                        case ACTION_GET_AUDIO:
                            showAudioList();
                            break;
                        case ACTION_GET_FILE:
                            showDlgFolder();
                            break;
                        case ACTION_GET_VIDEO:
                            showVideoList();
                            break;
                        case ACTION_GET_STORAGE_FILE:
                            openSavedFile();
                            break;
                    }
                } else {
                    Toast.makeText(this, R.string.permission_denied_storage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
