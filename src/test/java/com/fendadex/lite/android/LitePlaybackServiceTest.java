/*
 * Creates LitePlaybackService once per test instance and calls onStartCommand and onTaskRemoved
 * directly. ShadowService then exposes the last foreground notification, its id and the stop
 * state. The tests check the notification's title, body, channel, ongoing flag and tap target.
 * They also check that repeated starts reuse notification 1 and a single channel.
 */
package com.fendadex.lite.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class LitePlaybackServiceTest {
  /**
   * JUnit builds a new test object per test method, so each test gets a freshly created service.
   */
  private final LitePlaybackService service = Robolectric.buildService(LitePlaybackService.class).create().get();
  private final ShadowService shadow = shadowOf(service);

  /**
   * Throws if no foreground notification has been posted yet, so call it only after
   * onStartCommand.
   */
  private String shownText() {
    return shadow.getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  @Test
  public void startCommandShowsOngoingNotificationThatOpensTheApp() {
    // The "text" extra becomes the body, and the service asks not to be restarted after being
    // killed.
    assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent().putExtra("text", "Side A"), 0, 1));
    Notification n = shadow.getLastForegroundNotification();
    assertEquals("Live Tape Lite", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Side A", shownText());
    assertEquals("fendadex_playback", n.getChannelId());
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.getForegroundServiceType());
    // Tapping the notification fires an intent aimed at LiteActivity.
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(LiteActivity.class.getName(), tap.getComponent().getClassName());
  }

  @Test
  public void laterStartCommandsUpdateNotificationOneAndTaskRemovalStops() {
    // A null intent and an intent without "text" both show the default body.
    service.onStartCommand(null, 0, 1);
    assertEquals("Ready to play", shownText());
    service.onStartCommand(new Intent(), 0, 2);
    assertEquals("Ready to play", shownText());
    // The id stays 1, so the later start updated the same notification instead of adding one.
    assertEquals(1, shadow.getLastForegroundNotificationId());
    // Two starts still leave one channel, so creating it again does not duplicate it.
    assertEquals(1, shadowOf(service.getSystemService(NotificationManager.class)).getNotificationChannels().size());
    // Removing the task makes the service stop itself.
    service.onTaskRemoved(null);
    assertTrue(shadow.isStoppedBySelf());
  }
}
