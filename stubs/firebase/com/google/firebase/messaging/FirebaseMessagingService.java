/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (on a device, Play services
 * starts it with each new token and data message): a plain Service whose two callbacks the app
 * overrides.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  public void onNewToken(String token) {
  }

  public void onMessageReceived(RemoteMessage message) {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
