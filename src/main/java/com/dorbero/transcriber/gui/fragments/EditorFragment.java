/*
 * Edits one stored transcription, either a dictation or a note tied to an audio or video file, and
 * writes it back through the transcription content provider. onActivityCreated loads the record by
 * id and wires the views. onResume then loads billing, reads preferences and rebuilds the player
 * and text, in that order. Playback state is shared between the button handlers and the Handler
 * runnables, chiefly mPosicion, mRMode and mIsPlayed. The inner RecognitionVoice turns each speech
 * result into text, passes it through RecognitionPatterns and inserts it at the cursor, while the
 * body's TextWatcher applies the same patterns to voice-keyboard input.
 */
package com.dorbero.transcriber.gui.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.SuggestionSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbero.transcriber.R;
import com.dorbero.transcriber.billing.BillingHelper;
import com.dorbero.transcriber.db.DictionaryProvider;
import com.dorbero.transcriber.db.LabelXTProvider;
import com.dorbero.transcriber.db.TranscriptionProvider;
import com.dorbero.transcriber.models.Label;
import com.dorbero.transcriber.models.RecognitionPatterns;
import com.dorbero.transcriber.models.Transcription;
import com.dorbero.transcriber.models.Word;
import com.dorbero.transcriber.utils.MediaPlayerExtra;
import com.dorbero.transcriber.utils.RemoteControlReceiver;
import com.dorbero.transcriber.utils.UtilExtra;

import java.util.ArrayList;

/**
 * Fragment created through newInstance, which stores the transcription id that onActivityCreated
 * reads back.
 */
public class EditorFragment extends Fragment {
    /**
     * Called from fillBilling when the billing status is 0 (premium). The listener sits in a
     * static field, so one listener serves every instance.
     */
    public static interface DisabledBuyMenuListener {
        public void onDisabledBuyMenu();        
    }
    
    /**
     * Receives the "position/duration" string that updateProgressMedia builds whenever the seek
     * bar, the buttons or the progress poll move the position.
     */
    public static interface OnProgressMediaListener {
        public void onProgressMediaChanged(String mediaProgress);
    }

    private MenuItem mMenuSpeak;

    /**
     * Phases of the play-pause cycle run by UpdateSeekProgress. EMPTY starts a cycle, PLAY plays
     * for mPlayTime, STOP waits for mStopTime, and DISABLED marks the cycle as off. PAUSED is set
     * by pauseAudio, and playAudio turns it back into EMPTY.
     */
    private static final int RMODE_EMPTY = 0;
    private static final int RMODE_PLAY = 1;
    private static final int RMODE_STOP = 2;
    private static final int RMODE_DISABLED = 3;
    private static final int RMODE_PAUSED = 4;

    /**
     * The body's InputFilter length cap: MAX_FREE_LENGTH for non-premium users and
     * MAX_PREMIUM_LENGTH for premium ones. The truncation in afterTextChanged and onResume cuts to
     * 299999, one below the free cap.
     */
    private static final int MAX_FREE_LENGTH = 300000;
    private static final int MAX_PREMIUM_LENGTH = 999999999;

    /**
     * Network and server recognition errors show a toast at most once every 4000 ms. mToastError
     * holds the time of the last such toast.
     */
    private static final int MIN_ERROR_TOAST_TIME = 4000;
    private long mToastError;

    /**
     * For media transcriptions the media-button receiver is registered on every resume. It is
     * unregistered in onDestroy only when a player is open.
     */
    private AudioManager mAudioManager;
    private ComponentName mRemoteControlResponder;

    private static DisabledBuyMenuListener mDisabledBuyMenuListener;
    public OnProgressMediaListener mOnProgressMediaListener;

    public static void setOnDisabledBuyMenuListener(DisabledBuyMenuListener listener) {
        mDisabledBuyMenuListener = listener;
    }

    public void setOnUpdateMediaTextListener(OnProgressMediaListener listener) {
        mOnProgressMediaListener = listener;
    }

    private ImageButton mBTRew;
    private ImageButton mBTFF;
    private ImageButton mBTPlay;
    private SeekBar mSeekbar;
    /**
     * mRMode is the current cycle phase, and mRModeTime is the time in ms at which that phase
     * began.
     */
    private int mRMode;
    private long mRModeTime;

    Context mContext;

    private EditText mTitleEditor;
    private EditText mEditorText;
    private TextView mLabels;

    private Transcription mTranscription;
    private RecognitionVoice mRecognition;
    private RecognitionPatterns mRecognitionPatterns;
    /**
     * Dictionary words ordered by "nivel desc" and passed to every pattern replacement.
     * updateWordList reloads them.
     */
    ArrayList<Word> mWordList;

    private int mId;
    /**
     * onTextChanged stores the changed range and the inserted text here so that afterTextChanged
     * can use them.
     */
    private int mStart, mCount;
    private String mPatron;
    /**
     * mIsEmptyTranscription is set by saveState when no title could be found, and onFinish returns
     * its negation. mStop is true while recognition is off. mAlphaMenu and mTimeAlphaMenu drive
     * the blinking mic icon.
     */
    private boolean mIsEmptyTranscription = false;
    private boolean mStop = true;
    private boolean mEmptyLabels = true;
    private int mAlphaMenu = 255;
    private long mTimeAlphaMenu = 0;

    /**
     * mFF and mRew are jump sizes in ms, and mPlayTime, mStopTime and mRewTime time the play-pause
     * cycle. fillOpciones replaces these defaults. mOneTimeOnly lets playAudio set the seek bar
     * maximum only once.
     */
    private int mFF = 5000, mRew = 5000, mOneTimeOnly = 0, mPlayTime = 6000, mStopTime = 2000, mRewTime = 1000;
    /**
     * Playback position and duration in ms, kept as doubles and cast to int for every seek and
     * seek-bar call.
     */
    private double mPosicion = 0, mDuracion = 0;
    /**
     * Time of the last max-length dialog, used to show the dialog at most once every 500 ms.
     */
    private long mMaxLengthTime = 0;

    /**
     * mRPatron is cleared before programmatic edits. While it is false, the next body change skips
     * pattern matching and sets it back to true. mIsPlayed is the fragment's view of whether audio
     * plays. mIsPlayedRec records that the user chose to play, so recognition callbacks can resume
     * playback. mReproducirPausa is true while the play-pause cycle is on.
     */
    private boolean mUsedPattern = true;
    private boolean mIsPlayed= false;
    private boolean mIsPlayedRec = false;
    private boolean mRPatron = true;
    private boolean mNuevoPatron = false;
    private boolean mSuggestion = false;
    private boolean mReproducirPausa = false;

    // 99: billing status not loaded yet; 0: premium
    private int mStatusApp = 99;
    private BillingHelper mBilling;

    // Monitor de reproducción de audio
    private MediaPlayerExtra mMP;
    
    /**
     * Every runnable below is posted here, so each runs on the looper of the thread that built the
     * fragment.
     */
    private Handler mHandler = new Handler();

    // Para la actualización del icono del menú al escuchar voz
    private Runnable UpdateMicAlpha = new Runnable() {
        public void run() {
            if (!mStop) {
                if ((System.currentTimeMillis() - mTimeAlphaMenu) >= 70) {
                    mAlphaMenu -= 40;
                    if (mAlphaMenu < 0) mAlphaMenu = 255;
                
                    mMenuSpeak.getIcon().setAlpha((mAlphaMenu > 200)? 255 : mAlphaMenu);
                    mMenuSpeak.getIcon().invalidateSelf();
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
                        mMenuSpeak.setTitle(mMenuSpeak.getTitle());
                    mTimeAlphaMenu = System.currentTimeMillis();
                }
                mHandler.postDelayed(this, 50);
            } else {
                mMenuSpeak.getIcon().setAlpha(255);
                mMenuSpeak.setIcon(R.drawable.ic_mic_white_24dp);
            }
        }
    };

    /**
     * Repeats rewindAudio every 100 ms for as long as mClickRew stays true. ACTION_UP clears the
     * flag, which ends the chain at its next run.
     */
    private Runnable HandlerRewAudio = new Runnable() {
        public void run() {
            if (mClickRew) {
                rewindAudio();
                mHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Same as HandlerRewAudio, but calls forwardAudio while mClickFF is true.
     */
    private Runnable HandlerFFAudio = new Runnable() {
        public void run() {
            if (mClickFF) {
                forwardAudio();
                mHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Progress poll that posts itself again every 100 ms. If a player call throws, it returns
     * without posting again, so that chain ends. Each call to playAudio posts one more run.
     */
    private Runnable UpdateSeekProgress = new Runnable() {
        public void run() {
            try {
                if (mMP.isPlaying()) {
                    mPosicion = mMP.getCurrentPosition();
                    mSeekbar.setProgress((int) mPosicion);
                    updateProgressMedia();
                }
            } catch (Exception e) {
                return;
            }

            // Brings the icon and mIsPlayed in line with the player. If the player stopped on its
            // own, pauseAudio is called. If it started without playAudio, playAudio is called.
            if (!mMP.isPlaying() && mIsPlayed) pauseAudio();
            if (mMP.isPlaying() && !mIsPlayed) playAudio();

            // With the defaults of 6000, 2000 and 1000 ms, the cycle plays 6 s, pauses, steps back
            // 1 s, waits 2 s and resumes, so each 8 s cycle advances the media by 5 s. Phases are
            // checked every 100 ms, so each one can run up to about 100 ms long.
            if (mReproducirPausa) {
                switch (mRMode) {
                    case RMODE_EMPTY:
                        mRModeTime = System.currentTimeMillis();
                        mRMode = RMODE_PLAY;
                    break;
                    case RMODE_PLAY:
                        if ((System.currentTimeMillis() - mRModeTime) >= mPlayTime) {
                            mMP.pause();
                            mPosicion = mMP.getCurrentPosition() - mRewTime;
                            // The seek happens only when the result is above 0. If less than
                            // mRewTime has played, the player stays where it paused.
                            if (mPosicion > 0) mMP.seekTo((int) mPosicion);
                            mRModeTime = System.currentTimeMillis();
                            mRMode = RMODE_STOP;
                            mIsPlayed = false;
                        }
                    break;
                    case RMODE_STOP:
                        if ((System.currentTimeMillis() - mRModeTime) >= mStopTime) {
                            mMP.start();
                            mRModeTime = System.currentTimeMillis();
                            mRMode = RMODE_PLAY;
                            mIsPlayed = true;
                        }
                    break;
                }
            }

            mHandler.postDelayed(this, 100);
        }
    };

    private boolean mClickRew = false, mClickFF = false;

    /**
     * A fragment built without arguments falls back to id 0 in onActivityCreated.
     */
    public static EditorFragment newInstance(int id) {
        EditorFragment f = new EditorFragment();

        Bundle args = new Bundle();
        args.putInt("id", id);
        f.setArguments(args);

        return f;
    }

    public EditorFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_editor, container, false);
        return view;
    }

    /**
     * For dictations the media toolbar and chip are hidden, and the seek bar and buttons are never
     * looked up, so they stay null. Every later media call is therefore guarded by isDictado or by
     * a check that mMP is set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View tbvContainer = getView().findViewById(R.id.lToolbarMedia);
        View chip = getView().findViewById(R.id.chip);

        mId = 0;
        if (getArguments() != null)
            mId = getArguments().getInt("id");

        mTranscription = Transcription.getTranscription(mId, getActivity().getContentResolver());
        if (mTranscription.isDictado()) {
            tbvContainer.setVisibility(View.GONE);
            chip.setVisibility(View.GONE);
        } else {
            tbvContainer.setVisibility(View.VISIBLE);
            chip.setVisibility(View.VISIBLE);
            
            TextView chipText = getView().findViewById(R.id.chipText);
            chipText.setText(mTranscription.getFileName(getView().getContext().getContentResolver()));

            if (mTranscription.isVideo())
                ((ImageView)getView().findViewById(R.id.chipImage)).setImageResource(R.drawable.ic_videocam_white_24dp);
            else
                ((ImageView)getView().findViewById(R.id.chipImage)).setImageResource(R.drawable.ic_multitrack_audio_white_24dp);
        }

        mContext = getView().getContext();

        mRecognition = new RecognitionVoice(mContext);
        mRecognitionPatterns = new RecognitionPatterns(mContext);
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        mRemoteControlResponder = new ComponentName(getActivity().getPackageName(), RemoteControlReceiver.class.getName());

        // The word list must be loaded before the TextWatcher is attached, because
        // afterTextChanged passes it to the pattern replacement.
        updateWordList();

        mTitleEditor = getView().findViewById(R.id.txtTitle);
        mEditorText = getView().findViewById(R.id.txtBody);
        mLabels = getView().findViewById(R.id.txtLabels);
        updateShowLabels();

        if (!mTranscription.isDictado()) {
            mSeekbar = getView().findViewById(R.id.sbProgress);

            mBTRew = getView().findViewById(R.id.ibRew);
            mBTFF = getView().findViewById(R.id.ibFF);
            mBTPlay = getView().findViewById(R.id.ibPlay);

            // Only drags by the user seek. A drag to 0 does not seek, and mPosicion is then read
            // back from wherever the player is.
            mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (mSeekbar.getProgress() > 0)
                            mMP.seekTo(mSeekbar.getProgress());
                        mPosicion = mMP.getCurrentPosition();
                        updateProgressMedia();
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Pressing rewinds one step at once. The 100 ms repeat starts 200 ms later when the
            // event's down time exceeds 500, and ACTION_UP ends it. Returning true consumes every
            // event, so the button's own touch handling does not run.
            mBTRew.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mBTRew.setPressed(true);
                            rewindAudio();
                            if (event.getDownTime() > 500) {
                                mClickRew = true;
                                mHandler.postDelayed(HandlerRewAudio, 200);
                            }
                        break;
                        case MotionEvent.ACTION_UP:
                            mBTRew.setPressed(false);
                            mClickRew = false;
                        break;
                    }

                    return true;
                }
            });

            // Same press-and-hold handling as the rewind button, using forwardAudio and
            // HandlerFFAudio.
            mBTFF.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mBTFF.setPressed(true);
                            forwardAudio();
                            if (event.getDownTime() > 500) {
                                mClickFF = true;
                                mHandler.postDelayed(HandlerFFAudio, 200);
                            }
                        break;
                        case MotionEvent.ACTION_UP:
                            mBTFF.setPressed(false);
                            mClickFF = false;
                        break;
                    }

                    return true;
                }
            });

            mBTPlay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onPlayPauseButtonPress();
                }
            });

            // Returning false lets every key go on to the editor's normal handling.
            mEditorText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    return false;
                }
            });
        }

        // Voice-keyboard input becomes a candidate for replacement when the inserted text is not
        // blank and carries a SuggestionSpan. The replacement is applied only on
        // ICE_CREAM_SANDWICH and later.
        mEditorText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mStart = start; mCount = count;
                if (mRPatron && IsVoiceKeyboard()) {
                    mPatron = s.subSequence(start, start + count).toString();
                    // Read here: the TextView drops a SuggestionSpan that touches a word before
                    // afterTextChanged runs.
                    mSuggestion = ((Spannable) s).getSpans(start, start + count, SuggestionSpan.class).length > 0;
                    if (UtilExtra.trim(mPatron).length() > 0)
                        mNuevoPatron = true;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // Billing is loaded first when its status is still unknown, so premium text is not
                // cut by the check below.
                if (mStatusApp == 99)
                    fillBilling();

                // For a non-premium user, text longer than 299999 characters is cut to 299999.
                // mRPatron is cleared first, so the change made by replace skips pattern matching.
                if ((s.length() > 299999) && (mStatusApp != 0)) {
                    mRPatron = false;
                    s.replace(299999, s.length(), "");
                    showMaxLengthMessage();
                } else if (mRPatron && IsVoiceKeyboard()) {
                    if ((mNuevoPatron) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
                        if (mSuggestion) {
                            // The range from getStart to getEnd is replaced by getSource. mRPatron
                            // is cleared so that the replacement's own change is not matched
                            // again.
                            RecognitionPatterns.PatternResult pr = mRecognitionPatterns.aplicarReemplazoPatron(s.toString(), mPatron,
                                                                                                               mWordList, mStart, mCount, true);
                            if (pr != null) {
                                mRPatron = false;
                                s.replace(pr.getStart(), pr.getEnd(), pr.getSource());
                            }
                            mNuevoPatron = false;
                        }
                    }
                } else {
                    mRPatron = true;
                }
            }
        });
    }

    /**
     * The receiver is unregistered only together with releasing a player that was actually opened.
     */
    @Override
    public void onDestroy() {
        if (!mTranscription.isDictado()) {
            if ((mMP != null) && (!mMP.isEmpty())) {
                mMP.stop();
                mMP.release();
                mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
            }
        }
        super.onDestroy();
    }

    /**
     * Billing runs first so the length filter is in place before fillControls sets the text. The
     * options run before the controls, which rebuild the player and reload the text from
     * mTranscription.
     */
    @Override
    public void onResume() {
        super.onResume();
        fillBilling();
        fillOpciones();
        fillControls();

        if (!mTranscription.isDictado())
            mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);

        // A non-premium body of 299999 characters or more is cut to its first 299999, and the
        // max-length dialog is shown.
        if ((mEditorText.length() >= 299999) && (mStatusApp != 0)) {
            mRPatron = false;
            mEditorText.getEditableText().replace(299999, mEditorText.length(), "");
            showMaxLengthMessage();
        }
    }
    
    /**
     * A null spannable means the transcription has no labels, in which case the view is hidden.
     * The method is public so it can be called again after labels change.
     */
    public void updateShowLabels() {
        Spannable sLabels = Label.getSpannableLabel(LabelXTProvider.getLabelsByT(mContext, mId));
        
        mEmptyLabels = (sLabels == null);
        if (!mEmptyLabels) mLabels.setText(sLabels);
        mLabels.setVisibility(mEmptyLabels? View.GONE : View.VISIBLE);
    }
    
    public boolean isEmptyLabels() {
        return mEmptyLabels;
    }

    /**
     * Saves first, then pauses only a media transcription whose player is open and playing.
     */
    public void pause() {
        saveState();

        if ((!mTranscription.isDictado()) && (mMP != null) && (!mMP.isEmpty()) && (mMP.isPlaying()))
            pauseAudio();
    }

    /**
     * Returns false when saveState found no title, in which case nothing was written.
     */
    public boolean onFinish() {
        saveState();
        return !mIsEmptyTranscription;
    }

    public void setMenuSpeak(MenuItem mi) {
        mMenuSpeak = mi;
    }

    public int getStatusApp() {
        return mStatusApp;
    }

    public void buyPremium() {
        mBilling.buyPremium();
    }

    /**
     * Passes the purchase result to the current helper, then calls fillBilling. That builds a new
     * helper and re-reads the status, which updates the length filter and notifies the listener.
     * The thanks dialog depends only on RESULT_OK.
     */
    public void setBuyPremium(int requestCode, int resultCode, Intent data) {
        mBilling.handleActivityResult(requestCode, resultCode, data);
        fillBilling();

        if (resultCode == Activity.RESULT_OK)
            BillingHelper.showThanksBillings(getActivity());
    }

    /**
     * Builds a new BillingHelper on each call. setFilters replaces every filter on the body with a
     * single length cap matching the status.
     */
    private void fillBilling() {
        mBilling = new BillingHelper(getActivity());
        mStatusApp = mBilling.getStatusApp();

        int maxLength = MAX_FREE_LENGTH;
        if (mStatusApp == 0) {
            if (mDisabledBuyMenuListener != null)
                mDisabledBuyMenuListener.onDisabledBuyMenu();
            maxLength = MAX_PREMIUM_LENGTH;
        }

        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxLength);
        mEditorText.setFilters(filterArray);
    }

    /**
     * Sets the title, prepares the player and seeks it to the saved position. mRPatron is cleared
     * before the body is loaded so the load is not matched as voice input. The cursor is then
     * moved to the end of the text.
     */
    private void fillControls() {
        mTitleEditor.setHint(mContext.getResources().getString(R.string.hint_title));
        mTitleEditor.setText(mTranscription.getTitulo());

        if (!mTranscription.isDictado()) {
            // A new player is built on every resume, and the previous one is released. If the
            // media cannot be opened, the activity is closed.
            if ((mMP != null) && (!mMP.isEmpty()))
                mMP.release();
            mMP = new MediaPlayerExtra();
            mMP.init(getActivity(), mTranscription.getUri(), true);
            if (mMP.isEmpty()) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.error_open_audio) + ": " + mTranscription.getUri(), Toast.LENGTH_SHORT).show();
                getActivity().finish();
                return;
            }

            mDuracion = mTranscription.getDuracion();
            mPosicion = mTranscription.getPosicion();

            if (mPosicion > 0)
                mMP.seekTo((int) mPosicion);

            mSeekbar.setMax((int) mDuracion);
            mSeekbar.setProgress((int) mPosicion);
            updateProgressMedia();

            mEditorText.setPadding(5, 5, 5, 5);
            
            showHeadSetAlert();
        }

        mRPatron = false;

        mEditorText.setText(mTranscription.getTexto());
        mEditorText.setSelection(mEditorText.getText().length());
    }

    /**
     * The values are stored as strings. A value that fails to parse is replaced by its default,
     * and that default is written back to the preferences.
     */
    private void fillOpciones() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sp.edit();

        try {
            mFF = Integer.parseInt(sp.getString("preference_ff_time", "5000"));
        } catch (Exception e) {
            mFF = 5000;
            editor.putString("preference_ff_time", "5000");
            editor.apply();
        }

        try {
            mRew = Integer.parseInt(sp.getString("preference_back_time", "5000"));
        } catch (Exception e) {
            mRew = 5000;
            editor.putString("preference_back_time", "5000");
            editor.apply();
        }

        mUsedPattern = sp.getBoolean("preference_pattern", true);

        try {
            mPlayTime = Integer.parseInt(sp.getString("preference_play_time", "6000"));
        } catch (Exception e) {
            mPlayTime = 6000;
            editor.putString("preference_play_time", "6000");
            editor.apply();
        }

        try {
            mStopTime = Integer.parseInt(sp.getString("preference_stop_time", "2000"));
        } catch (Exception e) {
            mStopTime = 2000;
            editor.putString("preference_stop_time", "2000");
            editor.apply();
        }

        try {
            mRewTime = Integer.parseInt(sp.getString("preference_r_time", "1000"));
        } catch (Exception e) {
            mRewTime = 1000;
            editor.putString("preference_r_time", "1000");
            editor.apply();
        }
    }

    public CharSequence[] getPatrones() {
        return mRecognitionPatterns.getPatrones();
    }

    public CharSequence[] getPatronesReemplazos() {
        return mRecognitionPatterns.getPatronesReemplazos();
    }

    /**
     * Each call posts another run of UpdateSeekProgress. Turning PAUSED into EMPTY makes an active
     * cycle restart with a full play phase.
     */
    private void playAudio() {
        mMP.start();

        if (mOneTimeOnly == 0) {
            mSeekbar.setMax((int) mDuracion);
            mOneTimeOnly = 1;
        }

        mSeekbar.setProgress((int) mPosicion);
        mHandler.postDelayed(UpdateSeekProgress, 100);
        // Monitor de reproducción para control de audio
        if (mRMode == RMODE_PAUSED)
            mRMode = RMODE_EMPTY;

        mBTPlay.setImageResource(R.drawable.ic_pause_white_24dp);
        mIsPlayed = true;
    }

    /**
     * If the player throws, the exception is swallowed, and the icon and mIsPlayed are left
     * unchanged. DISABLED is kept, so pausing never turns the cycle state back on.
     */
    private void pauseAudio() {
        try {
            mMP.pause();
            if (mRMode != RMODE_DISABLED)
                mRMode = RMODE_PAUSED;

            mBTPlay.setImageResource(R.drawable.ic_play_arrow_white_24dp);
            mIsPlayed = false;
        } catch (Exception e) {
        }
    }

    /**
     * Clamps to the duration. For example, with position 58000, step 5000 and duration 60000, the
     * sum 63000 is beyond the duration, so the position becomes 60000.
     */
    private void forwardAudio() {
        mPosicion = ((int) mPosicion + mFF <= mDuracion) ? (int) mPosicion + mFF : mDuracion;
        if (mPosicion > 0) mMP.seekTo((int) mPosicion);
        mSeekbar.setProgress((int) mPosicion);
        updateProgressMedia();
    }

    /**
     * Clamps at 0. For example, with position 3000 and step 5000, the result -2000 is not above 0,
     * so it seeks to 0. The new position is also stored in mTranscription.
     */
    private void rewindAudio() {
        mPosicion = ((int) mPosicion - mRew > 0) ? (int) mPosicion - mRew : 0;
        mTranscription.setPosicion(mPosicion);
        if (mPosicion >= 0) mMP.seekTo((int) mPosicion);
        mSeekbar.setProgress((int) mPosicion);
        updateProgressMedia();
    }

    /**
     * Toggles according to the player's real state and records the choice in mIsPlayedRec. It then
     * writes the text and position to the provider.
     */
    public void onPlayPauseButtonPress() {
        if (mMP.isPlaying()) {
            mIsPlayedRec = false;
            pauseAudio();
        } else {
            mIsPlayedRec = true;
            playAudio();
        }

        playSaveState();
    }

    /**
     * Turns the play-pause cycle on (EMPTY) or off (DISABLED). Both branches start playback, and
     * the new state is returned.
     */
    public boolean onReproducirPausa() {
        if (!mReproducirPausa) {
            mReproducirPausa = true;
            mRMode = RMODE_EMPTY;
            playAudio();
        } else {
            mReproducirPausa = false;
            mRMode = RMODE_DISABLED;
            playAudio();
        }

        return mReproducirPausa;
    }

    public boolean isRecognitionEnabled() {
        return mRecognition.isEnabled();
    }

    public void cancelAddTranscription(int id) {
        // Deletes the row at CONTENT_URI/id with its label links and reports that the dictation was
        // not saved. Failures are ignored.
        try {
            TranscriptionProvider.deleteTranscripcion(getActivity().getContentResolver(), id);

            Toast.makeText(getView().getContext(), getResources().getString(R.string.error_dictado_save), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    public void actionShared() {
        saveState();
        Transcription.sharedTranscription(mTranscription, getView().getContext());
    }

    public void actionExport() {
        saveState();
        Transcription.exportTranscription(mTranscription, getView().getContext());
    }

    public void actionSaveAs(String title, String path) {
        saveState();
        Transcription.saveAs(title, path, mTranscription, getView().getContext());
    }

    public String getTitle() {
        saveState();
        return mTranscription.getTitulo();
    }

    /**
     * Flips the archived flag on the in-memory transcription only. Nothing is written to the
     * provider here.
     */
    public void actionArchive() {
        boolean estado_archivada = mTranscription.isArchivada();

        mTranscription.setArchivada(!estado_archivada);
        Toast.makeText(getView().getContext(), getResources().getString((estado_archivada) ? R.string.toast_unarchive : R.string.toast_archive),
                       Toast.LENGTH_SHORT).show();
    }

    public void onStartStopRecognitionListening() {
        if (!mRecognition.isEnabled())
            mRecognition.startListening();
        else
            mRecognition.stopListening();
    }

    private String getProgressLabel() {
        return UtilExtra.FormatTime(mPosicion);
    }

    private String getProgressEndLabel() {
        return UtilExtra.FormatTime(mDuracion);
    }

    /**
     * Builds the "position/duration" text only when a listener is set.
     */
    private void updateProgressMedia() {
        if (mOnProgressMediaListener != null) {
            String stringMedia = getProgressLabel() + "/" + getProgressEndLabel();
            mOnProgressMediaListener.onProgressMediaChanged(stringMedia);
        }
    }

    /**
     * Loads the words sorted by "nivel desc" with an empty filter.
     */
    public void updateWordList() {
        mWordList = DictionaryProvider.getWordList(getActivity().getContentResolver(), "nivel desc", "");
    }

    /**
     * Stops recognition, then finds a title. When the title field is empty, a dictation takes its
     * body: whole if it has 10 characters or fewer, otherwise the first 9, so "Hello world again"
     * becomes "Hello wor". A media note takes the file name instead. If the title is still empty,
     * the method marks the transcription empty and writes nothing.
     */
    public void saveState() {
        String texto = mEditorText.getText().toString();

        if ((mRecognition != null) && mRecognition.isEnabled())
            mRecognition.stopListening();

        String titulo = mTitleEditor.getText().toString().trim();
        if (titulo.isEmpty()) {
            if (mTranscription.isDictado()) {
                if (texto.length() > 0)
                    titulo = (texto.length() > 10) ? texto.substring(0,9) : texto;
            } else 
                titulo = mTranscription.getFileName(getView().getContext().getContentResolver());

            if (titulo.isEmpty()) {
                mIsEmptyTranscription = true;
                return;
            }
        }

        mIsEmptyTranscription = false;
        mTranscription.setTitulo(titulo);
        // The position is read from the player only when it is open.
        if ((!mTranscription.isDictado()) && (mMP != null) && (!mMP.isEmpty())) {
            mTranscription.setPosicion(mMP.getCurrentPosition());
        }

        mTranscription.setTexto(texto);
        mTranscription.updateFecha();

        // Updates the row at CONTENT_URI/mId with every field of mTranscription, including the
        // refreshed date.
        Uri uri = Uri.withAppendedPath(TranscriptionProvider.CONTENT_URI, String.valueOf(mId));
        ContentResolver cr = getActivity().getContentResolver();
        cr.update(uri, TranscriptionProvider.toContentValues(mTranscription),
                  null, null);
    }

    /**
     * A lighter save used on play and pause. A dictation stores its title exactly as typed, with
     * no fallback, while a media note needs an open player and stores its position. The date is
     * not refreshed.
     */
    private void playSaveState() {
        String texto = mEditorText.getText().toString();

        if ((mTranscription != null) && mTranscription.isDictado()) {
            String titulo = mTitleEditor.getText().toString().trim();
            mTranscription.setTitulo(titulo);
        } else {
            if ((mMP == null) || (mMP.isEmpty()))
                return;

            mTranscription.setPosicion(mMP.getCurrentPosition());
        }

        mTranscription.setTexto(texto);
        Uri uri = Uri.withAppendedPath(TranscriptionProvider.CONTENT_URI, String.valueOf(mId));
        ContentResolver cr = getActivity().getContentResolver();
        cr.update(uri, TranscriptionProvider.toContentValues(mTranscription),
                  null, null);
    }

    /**
     * Returns the "preference_pattern" setting, which gates both the watcher's replacements and
     * those made in onResults.
     */
    public boolean IsVoiceKeyboard() {
        return mUsedPattern;
    }

    private void showMaxLengthMessage() {
        // Repeated calls within 500 ms show no further dialog. The buy button uses the helper kept
        // by fillBilling.
        if ((System.currentTimeMillis() - mMaxLengthTime) > 500) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setMessage(R.string.dialog_alert_max_length);
            builder.setPositiveButton(R.string.action_billing, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mBilling.buyPremium();
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();

            mMaxLengthTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Shown only when the alert is enabled, has not been acknowledged, and no wired headset is on.
     * OK marks it acknowledged, and the second button also turns it off. Nothing here clears
     * either flag, so it appears at most once until they change.
     */
    private void showHeadSetAlert() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final boolean alertActive = pref.getBoolean("preference_alert_headset", true);
        final boolean alertStarted = pref.getBoolean("preference_alert_headset_start", false);

        boolean headsetOn = true;
        if (alertActive && !alertStarted) {
            AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);        
            headsetOn = am.isWiredHeadsetOn();
        }
        
        if (alertActive && !alertStarted && !headsetOn) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setMessage(R.string.dialog_alert_handsfree);
            builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("preference_alert_headset_start", true);
                    editor.apply();
                    
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(R.string.dialog_button_not_show, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("preference_alert_headset", false);
                    editor.putBoolean("preference_alert_headset_start", true);
                    editor.apply();
                    
                    dialog.cancel();
                }
            });
            
            builder.show();
        }
    }

    /**
     * Runs one SpeechRecognizer session at a time. After every result or error,
     * restartListeningService destroys the recognizer and starts a new one while mStop is false,
     * which keeps listening continuous until stopListening is called.
     */
    public class RecognitionVoice implements RecognitionListener {
        private SpeechRecognizer mSR;
        private Intent mRIntent;
        private Context mContext;

        public RecognitionVoice(Context context) {
            super();
            this.mContext = context;
        }

        /**
         * Creates the recognizer lazily. If recognition is unavailable, it destroys the new
         * instance, leaves mSR null and throws, which startListeningR reports.
         */
        private void initSpeech() throws Exception {
            if (mSR == null) {
                mSR = SpeechRecognizer.createSpeechRecognizer(mContext);
                boolean isAvailable = SpeechRecognizer.isRecognitionAvailable(mContext);
                if (isAvailable) {
                    mSR.setRecognitionListener(this);
                } else {
                    mSR.destroy();
                    mSR = null;
                    throw new Exception("Speech Recognition is not available");
                }
            }
        }

        /**
         * Any Exception or Error is shown in a toast, and the method returns false, so
         * startListening leaves mStop true and the icon unchanged.
         */
        private boolean startListeningR() {
            try {
                initSpeech();

                mRIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                mRIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                mRIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "com.dorbero.transcriber");
                mSR.startListening(mRIntent);

                return true;
            } catch (Exception | Error e) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.error_speech) + e.toString(), Toast.LENGTH_LONG).show();
                return false;
            }
        }

        /**
         * Playback is resumed through the Handler so it runs after the current callback. The
         * recognizer is always torn down, and it is rebuilt only while listening is still enabled.
         */
        public void restartListeningService() {
            mHandler.post(new Runnable() {
                public void run() {
                    if (mIsPlayedRec) playAudio();
                }
            });
            stopListeningR();
            if (!mStop) startListeningR();
        }

        /*******************************************************************************************/
        // Eventos
        @Override
        public void onReadyForSpeech(Bundle bundle) {
            // Resumes playback once the recognizer is ready, if the user had chosen to play.
            mHandler.post(new Runnable() {
                public void run() {
                    if (mIsPlayedRec) playAudio();
                }
            });
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onError(int error) {
            switch (error) {
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                case SpeechRecognizer.ERROR_NETWORK:
                case SpeechRecognizer.ERROR_SERVER:
                    long cTime = System.currentTimeMillis();

                    if ((cTime - mToastError) > MIN_ERROR_TOAST_TIME) {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.error_speech_internet), Toast.LENGTH_SHORT).show();
                        mToastError = cTime;
                    }
                    restartListeningService();
                    return;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    mSR.destroy();
                    break;
            }
            restartListeningService();
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        /**
         * Takes the first hypothesis only. The title receives the text only for a dictation whose
         * title field has focus.
         */
        @Override
        public void onResults(Bundle results) {
            if (results == null) return;

            String voiceText;
            try {
                ArrayList<String> val = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                voiceText = val.get(0);
            } catch (Exception e) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.error_speech) + e.toString(), Toast.LENGTH_SHORT).show();
                return;
            }

            RecognitionPatterns.PatternResult pr;

            boolean TE = false;
            if (mTranscription.isDictado())
                TE = mTitleEditor.isFocused();

            // A leading space is always added, and a trailing one only when the cursor is not at
            // the end. For example, "hello" inserted inside "abc|def" becomes " hello ", while
            // voiceLength stays 6.
            if (!voiceText.startsWith(" ")) voiceText = " " + voiceText;
            EditText editor = (TE) ? mTitleEditor : mEditorText;

            String fullText = editor.getText().toString();
            int auxStart = (TE) ? mTitleEditor.getSelectionStart() : mEditorText.getSelectionStart();

            // Length before the trailing separator is appended
            int voiceLength = voiceText.length();
            if (auxStart < fullText.length()) voiceText = voiceText + " ";

            pr = null;

            if (mUsedPattern)
                pr = mRecognitionPatterns.aplicarReemplazoPatron(fullText, voiceText, mWordList, auxStart, voiceLength, false);

            // When no pattern applied, the text gets capitalization based on its position and is
            // inserted unchanged at the cursor.
            if (pr == null) {
                voiceText = mRecognitionPatterns.aplicarMayusculas(fullText, voiceText, auxStart);
                pr = mRecognitionPatterns.getNewPatternResult(voiceText, auxStart, voiceText.length());
            }

            // Cleared so that the insert into the body is not matched again by the TextWatcher.
            mRPatron = false;

            if (TE) mTitleEditor.getText().insert(pr.getStart(), pr.getSource());
            else mEditorText.getText().insert(pr.getStart(), pr.getSource());

            restartListeningService();
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }
        /*******************************************************************************************/

        public void startListening() {
            if (startListeningR()) {
                mStop = false;
                Toast.makeText(mContext, mContext.getResources().getString(R.string.dialog_listener), Toast.LENGTH_SHORT).show();
                mMenuSpeak.getIcon().setAlpha(255);
                mMenuSpeak.setIcon(R.drawable.ic_mic_red_24dp);
                mHandler.postDelayed(UpdateMicAlpha, 50);
            }
        }

        /**
         * Setting mStop also ends the UpdateMicAlpha chain at its next run.
         */
        public void stopListening() {
            mStop = true;
            stopListeningR();
            mMenuSpeak.getIcon().setAlpha(255);
            mMenuSpeak.setIcon(R.drawable.ic_mic_white_24dp);
            Toast.makeText(mContext, mContext.getResources().getString(R.string.dialog_listener_stop), Toast.LENGTH_SHORT).show();
        }

        public boolean isEnabled() {
            return !mStop;
        }

        /**
         * Stops, cancels and destroys the recognizer. mSR is set to null even when one of those
         * calls throws, so initSpeech always builds a fresh one.
         */
        protected void stopListeningR() {
            if (mSR != null) {
                try {
                    mSR.stopListening();
                    mSR.cancel();
                    mSR.destroy();
                } catch (Exception e) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.error_speech) + e.toString(), Toast.LENGTH_SHORT).show();
                }
            }
            mSR = null;
        }
    }
}
