/*
 * Dialog button handler that builds a VIEW intent from the uri_automatic_transcription string
 * resource and starts it from the given MainFragment. It then cancels the dialog.
 */
package com.dorbero.transcriber.gui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dorbero.transcriber.R;

class AutomaticTranscriptionListener implements DialogInterface.OnClickListener {
    final MainFragment fragment;

    AutomaticTranscriptionListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // The URI comes from resources, so changing the target needs no code change here.
        intent.setData(Uri.parse(fragment.getResources().getString(R.string.uri_automatic_transcription)));
        fragment.startActivity(intent);
        dialog.cancel();
    }
}
