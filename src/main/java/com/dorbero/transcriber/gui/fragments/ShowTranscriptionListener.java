/*
 * Dialog button handler bound to one transcription id; a click opens it through
 * MainFragment.showTranscripcion, which first notifies the shared listener, then cancels the
 * dialog.
 */
package com.dorbero.transcriber.gui.fragments;

import android.content.DialogInterface;

class ShowTranscriptionListener implements DialogInterface.OnClickListener {
    final MainFragment fragment;
    final int transcriptionId;

    ShowTranscriptionListener(MainFragment fragment, int transcriptionId) {
        this.fragment = fragment;
        this.transcriptionId = transcriptionId;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        fragment.showTranscripcion(transcriptionId);
        dialog.cancel();
    }
}
