/*
 * Drives the media-session plugin through the bridge the way the page does, then checks what
 * reaches the system. The RecordingMediaSession shadow captures metadata, playback state and the
 * session callback, and the shadow NotificationManager holds the player notification. Each test
 * launches a fresh activity in start. update and listen go through AppTestCase.call and send, and
 * nextEvent waits on the last evaluated script for a mediaAction event.
 */
package net.lanlarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

public class MediaSessionTest extends AppTestCase {
  private Application app;
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private RecordingMediaSession session;

  @Before
  public void start() {
    app = RuntimeEnvironment.getApplication();
    controller = launch(new Intent(app, MainActivity.class));
    activity = controller.get();
    // This must follow launch, because latest is filled only once setup has loaded the bridge's
    // plugins.
    session = RecordingMediaSession.latest;
  }

  private Notification playerNotification() {
    // Gives null when nothing is posted under id 4702, which the clear test relies on.
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4702);
  }

  private void update(String options) throws Exception {
    // Fails the test unless the plugin resolves the call; the answer's data is not looked at.
    assertTrue(call(activity, "NdwMediaSession", "update", options).getBoolean("success"));
  }

  private String listen() throws Exception {
    // Uses send rather than call and returns the callback id that every later mediaAction event
    // comes back under, for nextEvent to match.
    return send(activity, "NdwMediaSession", "addListener", "{\"eventName\":\"mediaAction\"}");
  }

  /** Runs the loopers until the page gets the next mediaAction event, and returns its data. */
  private JSONObject nextEvent(String listenerId) throws Exception {
    // Both checks are needed: an unrelated answer, or one under the listener id without data,
    // keeps the loop running.
    await(() -> listenerId.equals(lastAnswer(activity).optString("callbackId"))
      && lastAnswer(activity).has("data"));
    JSONObject data = lastAnswer(activity).getJSONObject("data");
    // Evaluating a dummy script replaces the last evaluated script, so the next nextEvent cannot
    // match this same event again and return stale data.
    activity.getBridge().getWebView().evaluateJavascript("read", null);
    return data;
  }

  @Test
  public void updateSetsSessionAndPostsPlayerNotification() throws Exception {
    // The page sends times in seconds and the session is expected to hold milliseconds: 215.5
    // becomes 215500 and 12.25 becomes 12250.
    update("{\"title\":\"Song\",\"artist\":\"Singer\",\"album\":\"Record\",\"duration\":215.5,"
      + "\"position\":12.25,\"playing\":true}");
    MediaMetadata metadata = session.lastMetadata();
    assertEquals("Song", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
    assertEquals("Singer", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
    assertEquals("Record", metadata.getString(MediaMetadata.METADATA_KEY_ALBUM));
    assertEquals(215500L, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
    assertEquals(PlaybackState.STATE_PLAYING, session.state.getState());
    assertEquals(12250L, session.state.getPosition());
    assertTrue(session.active);

    Notification notification = playerNotification();
    assertEquals("lanlarel_playback", notification.getChannelId());
    assertEquals("Song", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Singer", notification.extras.getString(Notification.EXTRA_TEXT));
    // Buttons are checked by position: previous, the play/pause toggle, then next.
    assertEquals("Previous", notification.actions[0].title.toString());
    assertEquals("Pause", notification.actions[1].title.toString());
    assertEquals("Next", notification.actions[2].title.toString());
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

    // A blank title with no artist falls back to Lanlarel. Pausing turns the middle button into
    // Play and drops the ongoing flag, so the notification can be swiped away.
    update("{\"title\":\"  \",\"playing\":false}");
    assertEquals("Lanlarel", session.lastMetadata().getString(MediaMetadata.METADATA_KEY_TITLE));
    assertEquals(PlaybackState.STATE_PAUSED, session.state.getState());
    assertEquals("Play", playerNotification().actions[1].title.toString());
    assertEquals(0, playerNotification().flags & Notification.FLAG_ONGOING_EVENT);
  }

  @Test
  public void artworkIsShownOnceLoadedAndStalePictureDropped() throws Exception {
    // The old picture's download is held by its latch until after the newer update. The new
    // picture's latch is already at zero, so it is served at once.
    CountDownLatch stale = new CountDownLatch(1);
    String staleUrl = servePicture("/old.png", 4, stale);
    String freshUrl = servePicture("/new.png", 8, new CountDownLatch(0));
    update("{\"title\":\"Old\",\"artwork\":\"" + staleUrl + "\"}");
    update("{\"title\":\"New\",\"artwork\":\"" + freshUrl + "\"}");
    // Right after update, the metadata is expected to go out without any art, before a download
    // lands.
    assertNull(session.lastMetadata().getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART));
    // Releasing the old picture now makes its download finish last.
    stale.countDown();

    await(() -> session.lastMetadata().getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART) != null);
    assertEquals(8, session.lastMetadata().getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART).getWidth());
    assertNotNull(playerNotification().getLargeIcon());
    // Every metadata set must carry either no art or the 8-pixel picture, so the late 4-pixel
    // picture for the superseded title was never applied.
    for (MediaMetadata each : session.metadata) {
      Bitmap art = each.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
      assertTrue(art == null || art.getWidth() == 8);
    }
  }

  @Test
  public void clearDeactivatesSessionAndRemovesNotification() throws Exception {
    CountDownLatch release = new CountDownLatch(1);
    update("{\"title\":\"Song\",\"playing\":true,\"artwork\":\"" + servePicture("/art.png", 4, release) + "\"}");
    // clear runs while the artwork download is still held by its latch.
    assertTrue(call(activity, "NdwMediaSession", "clear", "{}").getBoolean("success"));
    assertFalse(session.active);
    assertNull(playerNotification());

    // The artwork still downloading for the cleared song must not bring the player back.
    release.countDown();
    // Waiting on an empty task submitted to the plugin's private artworkExecutor, then idling the
    // main looper, gives the released download time to run and post its result before the checks.
    Object plugin = activity.getBridge().getPlugin("NdwMediaSession").getInstance();
    Field artworkThread = NdwMediaSessionPlugin.class.getDeclaredField("artworkExecutor");
    artworkThread.setAccessible(true);
    ((ExecutorService) artworkThread.get(plugin)).submit(() -> { }).get();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(session.active);
    assertNull(playerNotification());
  }

  @Test
  public void transportControlsReachPageAsMediaActions() throws Exception {
    String listener = listen();
    // Transport controls are fired straight on the recorded callback, as a system media controller
    // would fire them.
    session.callback.onPlay();
    assertEquals("play", nextEvent(listener).getString("action"));
    session.callback.onPause();
    assertEquals("pause", nextEvent(listener).getString("action"));
    session.callback.onSkipToNext();
    assertEquals("next", nextEvent(listener).getString("action"));
    session.callback.onSkipToPrevious();
    assertEquals("previous", nextEvent(listener).getString("action"));
    // The seek position arrives in milliseconds and reaches the page in seconds: 90500 becomes
    // 90.5.
    session.callback.onSeekTo(90_500);
    JSONObject seek = nextEvent(listener);
    assertEquals("seek", seek.getString("action"));
    assertEquals(90.5, seek.getDouble("position"), 0);
    // onStop is expected to reach the page as pause, with no position field.
    session.callback.onStop();
    JSONObject stop = nextEvent(listener);
    assertEquals("pause", stop.getString("action"));
    assertFalse(stop.has("position"));
  }

  @Test
  public void notificationButtonReachesPageThroughActivity() throws Exception {
    String listener = listen();
    // The update comes first, because the notification with its buttons exists only after it.
    update("{\"title\":\"Song\",\"playing\":true}");
    // Android 12 and later block an activity start from a broadcast the button sends.
    assertTrue(shadowOf(playerNotification().actions[2].actionIntent).isActivityIntent());
    // The shadow app records the started activity instead of delivering it. newIntent then hands
    // that intent to the running activity, whose onNewIntent dispatches the extra's action.
    playerNotification().actions[2].actionIntent.send();
    await(() -> shadowOf(app).peekNextStartedActivity() != null);
    controller.newIntent(shadowOf(app).getNextStartedActivity());
    assertEquals("next", nextEvent(listener).getString("action"));

    // Neither broadcast should start the activity: the first has the action extra but another
    // action, and the second has the right action but no extra.
    app.sendBroadcast(new Intent("other.ACTION").setClass(app, NdwMediaActionReceiver.class)
      .putExtra(NdwMediaSessionPlugin.EXTRA_ACTION, "next"));
    app.sendBroadcast(new Intent(NdwMediaSessionPlugin.ACTION_MEDIA).setClass(app, NdwMediaActionReceiver.class));
    // Idling delivers both broadcasts before the check.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
