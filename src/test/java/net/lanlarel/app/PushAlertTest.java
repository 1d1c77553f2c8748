/*
 * Feeds data messages straight into NdwPushMessagingService and reads the alert it posts from the
 * shadow NotificationManager. deliver builds the RemoteMessage bundle from alternating key and
 * value strings. The tests cover text with a picture, the fallback texts, the opt-out preference,
 * and the tap that opens the app at the message path.
 */
package net.lanlarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

public class PushAlertTest extends AppTestCase {
  private Application app;
  private NotificationManager notifications;

  @Before
  public void start() {
    app = RuntimeEnvironment.getApplication();
    notifications = app.getSystemService(NotificationManager.class);
  }

  /** Delivers a data message as FCM does and returns the alert it posted, or null. */
  private Notification deliver(String... entries) {
    Bundle bundle = new Bundle();
    // Entries must come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
    // the last key.
    for (int i = 0; i < entries.length; i += 2) bundle.putString(entries[i], entries[i + 1]);
    Robolectric.setupService(NdwPushMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
    // Only the first posted notification is returned, and null when none was posted.
    return shadowOf(notifications).getAllNotifications().isEmpty()
      ? null : shadowOf(notifications).getAllNotifications().get(0);
  }

  @Test
  public void messageShowsAlertWithTitleBodyAndPicture() throws Exception {
    // The latch is already at zero, so the picture is served without delay.
    String image = servePicture("/cover.png", 6, new CountDownLatch(0));
    Notification alert = deliver("title", "New song", "body", "Listen now", "path", "songs/7", "image", image);
    assertEquals("lanlarel_alerts", alert.getChannelId());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("lanlarel_alerts").getImportance());
    assertEquals("New song", alert.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Listen now", alert.extras.getString(Notification.EXTRA_TEXT));
    assertNotNull(alert.extras.getParcelable(Notification.EXTRA_PICTURE));
    assertTrue((alert.flags & Notification.FLAG_AUTO_CANCEL) != 0);
  }

  @Test
  public void messageWithoutTextUsesDefaults() {
    // A message with only a path, so the title and body must fall back to the defaults below.
    Notification alert = deliver("path", "/");
    assertEquals("Lanlarel", alert.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("A new song is waiting for you.", alert.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void optedOutShowsNothing() {
    // commit rather than apply, so the opt-out is written before the delivery reads it.
    app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit()
      .putString("ndw:push-disabled", "1").commit();
    assertNull(deliver("title", "New song"));
    // No channel either, so the opt-out is expected to stop the alert before its channel is made.
    assertNull(notifications.getNotificationChannel("lanlarel_alerts"));
  }

  @Test
  public void tapOpensAppAtAlertPath() throws Exception {
    deliver("title", "New song", "path", "songs/7").contentIntent.send();
    await(() -> shadowOf(app).peekNextStartedActivity() != null);
    MainActivity activity = launch(shadowOf(app).getNextStartedActivity()).get();
    assertEquals("https://music-app.example/songs/7",
      shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
  }
}
