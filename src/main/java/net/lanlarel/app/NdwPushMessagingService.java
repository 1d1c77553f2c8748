/*
 * Shows an alert for each Firebase Cloud Messaging data message and passes refreshed tokens to
 * NdwPushRegistration. onMessageReceived reads title, body, path and image from the data map with
 * fallbacks, ensures the high-importance alert channel exists, and builds a tap intent that opens
 * MainActivity at the path. It then optionally downloads the image and posts the notification.
 * Messages are dropped whenever NdwPushRegistration.isExplicitlyDisabled returns true.
 */
package net.lanlarel.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class NdwPushMessagingService extends FirebaseMessagingService {
  static final String CHANNEL_ID = "lanlarel_alerts";

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    NdwPushRegistration.registerRefreshedToken(getApplicationContext(), token);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    super.onMessageReceived(message);
    // This check comes before any work, so disabled alerts never create a channel or download an
    // image.
    if (NdwPushRegistration.isExplicitlyDisabled(this)) return;
    Map<String, String> data = message.getData();
    String title = valueOr(data.get("title"), "Lanlarel");
    String body = valueOr(data.get("body"), "A new song is waiting for you.");
    // Values are kept untrimmed; only missing or blank ones fall back.
    String path = valueOr(data.get("path"), "/");
    String image = data.get("image");

    // Runs on every message because on Android O and later the channel has to exist before notify;
    // recreating an existing id does not add a second channel.
    createNotificationChannel(this);

    // The path becomes both the intent data and the ndw_path extra, so songs/7 becomes /songs/7.
    Intent intent = new Intent(this, MainActivity.class)
      .setAction(Intent.ACTION_VIEW)
      .setData(Uri.parse("https://music-app.example" + normalizedPath(path)))
      .putExtra("ndw_path", normalizedPath(path))
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The request code comes from the path's hash, so alerts for the same path share and update
    // one PendingIntent while different paths usually get separate ones.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, path.hashCode(), intent,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.mipmap.lanlarel_official_launcher)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
      .setAutoCancel(true)
      .setDefaults(NotificationCompat.DEFAULT_ALL)
      .setContentIntent(pendingIntent);

    // The image is downloaded before posting, so a slow server delays the alert by up to the
    // 8-second connect and read timeouts.
    Bitmap artwork = loadBitmap(image);
    if (artwork != null) {
      // BigPictureStyle replaces the BigTextStyle set above; the null large icon hides the
      // thumbnail in the expanded view, and the cast selects the Bitmap overload.
      builder
        .setLargeIcon(artwork)
        .setStyle(new NotificationCompat.BigPictureStyle()
          .bigPicture(artwork)
          .bigLargeIcon((Bitmap) null)
          .setSummaryText(body));
    }

    try {
      // The same message id maps to the same notification id and replaces an earlier alert;
      // without an id, the time in milliseconds is truncated to an int.
      NotificationManagerCompat.from(this).notify(
        message.getMessageId() != null ? message.getMessageId().hashCode() : (int) System.currentTimeMillis(),
        builder.build());
    } catch (SecurityException ignored) {
    }
  }

  /**
   * Null or blank URLs skip the network; any exception or non-200 response returns null, so the
   * alert is posted without a picture.
   */
  private static Bitmap loadBitmap(String url) {
    if (url == null || url.trim().isEmpty()) return null;
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url.trim()).openConnection();
      connection.setInstanceFollowRedirects(true);
      connection.setConnectTimeout(8_000);
      connection.setReadTimeout(8_000);
      connection.connect();
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
      InputStream stream = connection.getInputStream();
      Bitmap bitmap = BitmapFactory.decodeStream(stream);
      stream.close();
      return bitmap;
    } catch (Exception ignored) {
      return null;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  static void createNotificationChannel(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "New music alerts",
      NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription("New songs and weekly picks from Lanlarel");
    channel.enableVibration(true);
    channel.setSound(
      Settings.System.DEFAULT_NOTIFICATION_URI,
      new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build());
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager != null) manager.createNotificationChannel(channel);
  }

  private static String valueOr(String value, String fallback) {
    return value == null || value.trim().isEmpty() ? fallback : value;
  }

  private static String normalizedPath(String path) {
    // Adds a leading slash only when it is missing.
    return path.startsWith("/") ? path : "/" + path;
  }
}
