/*
 * Mirrors the web player's state into an Android media session and a media-style notification, and
 * sends transport commands back to JavaScript as mediaAction events. update stores title, artist,
 * album, duration, position and the playing flag, then publish writes them into the session
 * metadata and playback state and rebuilds the notification. Artwork is fetched on a single
 * background thread and triggers a second publish when it arrives. load must have created the
 * session before publish does anything, and clear deactivates the session and removes the
 * notification.
 */
package net.lanlarel.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "NdwMediaSession")
public final class NdwMediaSessionPlugin extends Plugin {
  static final String ACTION_MEDIA = "net.lanlarel.app.MEDIA_ACTION";
  static final String EXTRA_ACTION = "action";

  /**
   * Serves both as the notification id and as the content PendingIntent request code; the three
   * buttons use the next three numbers, 4703 to 4705.
   */
  private static final int NOTIFICATION_ID = 4702;
  private static final String CHANNEL_ID = "lanlarel_playback";

  private MediaSessionCompat mediaSession;
  /**
   * A single thread runs artwork downloads one at a time in request order; it is shut down in
   * handleOnDestroy.
   */
  private final ExecutorService artworkExecutor = Executors.newSingleThreadExecutor();

  /**
   * These hold the last values given to update; publish and showNotification read them, and the
   * artwork callback compares against artworkUrl to reject stale downloads.
   */
  private String title = "Lanlarel";
  private String artist = "";
  private String album = "Lanlarel";
  private String artworkUrl = "";
  private Bitmap artwork;
  private long durationMs;
  private long positionMs;
  private boolean playing;

  @Override
  public void load() {
    mediaSession = new MediaSessionCompat(getContext(), "LanlarelPlayer");
    // Each transport command from the system or a media button becomes a mediaAction event; stop
    // is reported as pause, and only seek carries a position.
    mediaSession.setCallback(new MediaSessionCompat.Callback() {
      @Override public void onPlay() { emitAction("play", -1); }
      @Override public void onPause() { emitAction("pause", -1); }
      @Override public void onSkipToNext() { emitAction("next", -1); }
      @Override public void onSkipToPrevious() { emitAction("previous", -1); }
      @Override public void onSeekTo(long pos) { emitAction("seek", pos); }
      @Override public void onStop() { emitAction("pause", -1); }
    });
    mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    // On Android O and later the channel must exist before showNotification posts to CHANNEL_ID.
    createChannel();
  }

  @PluginMethod
  public void update(PluginCall call) {
    title = valueOr(call.getString("title"), "Lanlarel");
    artist = valueOr(call.getString("artist"), "");
    album = valueOr(call.getString("album"), "Lanlarel");
    // Values arrive in seconds, so a duration of 215.5 becomes 215500 ms, while missing, negative
    // or non-finite values become 0.
    durationMs = secondsToMs(call.getDouble("duration", 0d));
    positionMs = secondsToMs(call.getDouble("position", 0d));
    // Boolean.TRUE.equals treats a null result as false.
    playing = Boolean.TRUE.equals(call.getBoolean("playing", false));

    // Artwork is refetched only when the trimmed URL changes; an unchanged URL keeps the bitmap
    // already loaded, and an empty one clears it without a download.
    String nextArtwork = valueOr(call.getString("artwork"), "");
    if (!nextArtwork.equals(artworkUrl)) {
      artworkUrl = nextArtwork;
      // Clearing the bitmap at once keeps the publish below from showing the previous song's
      // picture.
      artwork = null;
      final String requestedUrl = artworkUrl;
      if (!requestedUrl.isEmpty()) {
        artworkExecutor.execute(() -> {
          final Bitmap loaded = loadBitmap(requestedUrl);
          // The loaded bitmap is applied on the UI thread, and publish runs a second time to add
          // it.
          getActivity().runOnUiThread(() -> {
            // Drop artwork that arrives after a newer URL was requested, and keep a cleared
            // player cleared.
            if (!requestedUrl.equals(artworkUrl)) return;
            artwork = loaded;
            if (mediaSession.isActive()) publish();
          });
        });
      }
    }
    // Publishes right away with text and state, without waiting for the artwork.
    publish();
    call.resolve();
  }

  @PluginMethod
  public void clear(PluginCall call) {
    // artworkUrl and artwork are left as they are, so a later update with the same URL reuses the
    // bitmap without downloading again.
    playing = false;
    if (mediaSession != null) {
      mediaSession.setActive(false);
      mediaSession.setMetadata(null);
    }
    NotificationManagerCompat.from(getContext()).cancel(NOTIFICATION_ID);
    call.resolve();
  }

  /**
   * Maps notification button names to events; any other name is ignored.
   */
  void dispatchNotificationAction(String action) {
    if ("play".equals(action)) emitAction("play", -1);
    else if ("pause".equals(action)) emitAction("pause", -1);
    else if ("next".equals(action)) emitAction("next", -1);
    else if ("previous".equals(action)) emitAction("previous", -1);
  }

  private void emitAction(String action, long position) {
    JSObject data = new JSObject();
    data.put("action", action);
    // A negative position means none; otherwise milliseconds go back to seconds, so 90500 becomes
    // 90.5. The final true asks Capacitor to keep the event for listeners that subscribe later.
    if (position >= 0) data.put("position", position / 1000d);
    notifyListeners("mediaAction", data, true);
  }

  private void publish() {
    // Does nothing until load has created the session.
    if (mediaSession == null) return;
    MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder()
      .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
      .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
      .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
      .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs);
    if (artwork != null) {
      metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, artwork);
      metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artwork);
    }
    mediaSession.setMetadata(metadata.build());

    // Advertises the commands the callback in load handles, so controllers show matching buttons.
    long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE |
      PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
      PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SEEK_TO;
    // Speed 1 while playing lets controllers advance the position from positionMs themselves;
    // speed 0 freezes it while paused.
    mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
      .setActions(actions)
      .setState(playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
        positionMs, playing ? 1f : 0f)
      .build());
    // Reactivates the session, which clear turns off.
    mediaSession.setActive(true);
    showNotification();
  }

  private void showNotification() {
    Intent openIntent = new Intent(getContext(), MainActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Tapping the notification brings MainActivity forward; Android 12 and later require a
    // mutability flag such as FLAG_IMMUTABLE.
    PendingIntent open = PendingIntent.getActivity(getContext(), NOTIFICATION_ID, openIntent,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    // The notification is ongoing only while playing, so a paused one can be swiped away. The
    // middle button toggles between pause and play from the current state, and the compact view
    // shows all three buttons by their order of addition: previous, play or pause, next.
    NotificationCompat.Builder notification = new NotificationCompat.Builder(getContext(), CHANNEL_ID)
      .setSmallIcon(R.mipmap.lanlarel_official_launcher)
      .setContentTitle(title)
      .setContentText(artist)
      .setSubText(album)
      .setContentIntent(open)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
      .setOnlyAlertOnce(true)
      .setSilent(true)
      .setOngoing(playing)
      .addAction(android.R.drawable.ic_media_previous, "Previous", actionIntent("previous", NOTIFICATION_ID + 1))
      .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
        playing ? "Pause" : "Play", actionIntent(playing ? "pause" : "play", NOTIFICATION_ID + 2))
      .addAction(android.R.drawable.ic_media_next, "Next", actionIntent("next", NOTIFICATION_ID + 3))
      .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
        .setMediaSession(mediaSession.getSessionToken())
        .setShowActionsInCompactView(0, 1, 2));

    if (artwork != null) notification.setLargeIcon(artwork);

    // A SecurityException while posting is swallowed, so the session state set above still stands.
    try {
      NotificationManagerCompat.from(getContext()).notify(NOTIFICATION_ID, notification.build());
    } catch (SecurityException ignored) {
    }
  }

  /**
   * Each button opens MainActivity with its action itself, as Android 12 and later block an
   * activity start from a broadcast receiver that a notification button reached. Each needs its
   * own request code: extras are not part of PendingIntent matching, so with one shared code
   * FLAG_UPDATE_CURRENT would give every button the last action.
   */
  private PendingIntent actionIntent(String action, int requestCode) {
    Intent intent = new Intent(getContext(), MainActivity.class)
      .setAction(ACTION_MEDIA)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra(EXTRA_ACTION, action);
    return PendingIntent.getActivity(getContext(), requestCode, intent,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Low importance with no sound or vibration keeps the frequent updates quiet; below Android O
   * there are no channels, so the method returns early.
   */
  private void createChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Music playback",
      NotificationManager.IMPORTANCE_LOW);
    channel.setDescription("Current song and playback controls");
    channel.setSound(null, null);
    channel.enableVibration(false);
    NotificationManager manager = getContext().getSystemService(NotificationManager.class);
    if (manager != null) manager.createNotificationChannel(channel);
  }

  @Override
  protected void handleOnDestroy() {
    // shutdownNow interrupts a download in progress, and releasing the session removes it from
    // system controllers.
    artworkExecutor.shutdownNow();
    if (mediaSession != null) mediaSession.release();
    super.handleOnDestroy();
  }

  private static long secondsToMs(Double seconds) {
    // Absent, NaN, infinite and negative input become 0 before rounding; 0.0006 s rounds to 1 ms.
    if (seconds == null || seconds.isNaN() || seconds.isInfinite() || seconds < 0) return 0L;
    return Math.round(seconds * 1000d);
  }

  private static String valueOr(String value, String fallback) {
    // Blank or missing strings fall back; otherwise the value is returned trimmed.
    return value == null || value.trim().isEmpty() ? fallback : value.trim();
  }

  /**
   * Runs on the artwork thread with 8-second connect and read timeouts; any exception, non-200
   * response or undecodable data yields null, and the connection is always disconnected.
   */
  private static Bitmap loadBitmap(String url) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setInstanceFollowRedirects(true);
      connection.setConnectTimeout(8_000);
      connection.setReadTimeout(8_000);
      connection.connect();
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
      try (InputStream stream = connection.getInputStream()) {
        return BitmapFactory.decodeStream(stream);
      }
    } catch (Exception ignored) {
      return null;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }
}
