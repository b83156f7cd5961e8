/*
 * Runs as a started-only foreground service: each start command rebuilds one ongoing notification,
 * taking its text from the starting intent, and promotes the service with it.
 */
package com.fendadex.lite.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/** Foreground service that keeps playback alive with an ongoing notification. */
public final class LitePlaybackService extends Service {
  private static final String channelId = "fendadex_playback";

  public IBinder onBind(Intent intent) {
    return null;
  }

  public int onStartCommand(Intent intent, int flags, int startId) {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // The low-importance channel is created only when it does not yet exist; later starts reuse
    // it.
    if (nm.getNotificationChannel(channelId) == null) {
      nm.createNotificationChannel(new NotificationChannel(channelId, "Playback", NotificationManager.IMPORTANCE_LOW));
    }
    Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
    // Tapping the notification opens the package's launch activity; FLAG_UPDATE_CURRENT refreshes
    // an existing PendingIntent with request code 0.
    PendingIntent pending = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    String text = intent != null && intent.hasExtra("text") ? intent.getStringExtra("text") : "Ready to play";
    Notification notification = new Notification.Builder(this, channelId)
      .setContentTitle("Live Tape Lite")
      .setContentText(text)
      .setSmallIcon(android.R.drawable.ic_media_play)
      .setContentIntent(pending)
      .setOngoing(true)
      .build();
    // Fixed id 1 makes repeated starts replace one notification; from Android Q the media-playback
    // foreground type is declared.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    else startForeground(1, notification);
    // The system does not recreate the service after killing it.
    return START_NOT_STICKY;
  }

  /**
   * Removing the app's task ends the service.
   */
  public void onTaskRemoved(Intent rootIntent) { stopSelf(); }
}
