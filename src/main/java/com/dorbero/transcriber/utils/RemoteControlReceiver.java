/*
 * Receives broadcasts and checks for the media-button action; a matching intent triggers nothing
 * further.
 */
package com.dorbero.transcriber.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RemoteControlReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
      // Media button events are not handled
    }
  }
}
