/*
 * Starts the foreground service, announces this device over the network on the fixed port, then
 * asks for USB permission on each listed output not yet granted. onDestroy withdraws the
 * announcement, which pairs with the LiteBonjour.start call here.
 */
package com.fendadex.lite.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Launcher activity: starts playback, announces the device and asks for USB audio outputs. */
public final class LiteActivity extends Activity {
  private static final int port = 7000;

  protected void onCreate(Bundle state) {
    super.onCreate(state);
    startForegroundService(new Intent(this, LitePlaybackService.class));
    LiteBonjour.start(this, LiteBonjour.deviceName(this), port);
    // Each entry is "deviceName\tlabel\tflag"; flag "0" means permission is not yet granted.
    for (String device : LiteUsbAudio.devices(this)) {
      // The first field is the device name that LiteUsbAudio.requestPermission takes back as its
      // id.
      String[] fields = device.split("\t");
      if (fields[2].equals("0")) LiteUsbAudio.requestPermission(this, fields[0]);
    }
  }

  protected void onDestroy() {
    // Stops the announcement before the superclass teardown, so nothing stays registered after the
    // activity is destroyed.
    LiteBonjour.stop(this);
    super.onDestroy();
  }
}
