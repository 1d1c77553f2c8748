/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (the token comes from Google's servers
 * through Play services, which can't be had here), with just the members that the app calls. The
 * token of this install is made at random on the first request and kept in the stand-in's own
 * preferences, so later requests give the same one.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public final class FirebaseMessaging {
  private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

  private boolean autoInitEnabled;

  private FirebaseMessaging() {
  }

  public static FirebaseMessaging getInstance() {
    return INSTANCE;
  }

  public void setAutoInitEnabled(boolean enabled) {
    autoInitEnabled = enabled;
  }

  /** A failed Task until FirebaseApp.initializeApp has made the default app. */
  public synchronized Task<String> getToken() {
    FirebaseApp app = FirebaseApp.getInstanceOrNull();
    if (app == null) {
      return Tasks.forException(new IllegalStateException("Default FirebaseApp is not initialized"));
    }
    SharedPreferences preferences = app.getApplicationContext()
      .getSharedPreferences("firebase-messaging-stand-in", Context.MODE_PRIVATE);
    String token = preferences.getString("token", null);
    if (token == null) {
      byte[] random = new byte[24];
      new SecureRandom().nextBytes(random);
      StringBuilder hex = new StringBuilder();
      for (byte b : random) hex.append(String.format("%02x", b));
      token = hex.toString();
      preferences.edit().putString("token", token).commit();
    }
    return Tasks.forResult(token);
  }
}
