/*
 * Stand-in for Firebase's FirebaseApp (Firebase runs through Google Play services, which can't be
 * had here), with just the members that the app calls. The default app is made from the
 * google_app_id string resource that the google-services plugin would generate.
 */
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class FirebaseApp {
  private static FirebaseApp defaultApp;

  private final Context context;

  private FirebaseApp(Context context) {
    this.context = context;
  }

  /** Makes the default app for this context; null when google_app_id is missing or blank. */
  public static synchronized FirebaseApp initializeApp(Context context) {
    int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
    if (id == 0 || context.getString(id).trim().isEmpty()) return null;
    defaultApp = new FirebaseApp(context.getApplicationContext());
    return defaultApp;
  }

  public static synchronized List<FirebaseApp> getApps(Context context) {
    return defaultApp == null ? Collections.emptyList() : Collections.singletonList(defaultApp);
  }

  /** The default app, or null before initializeApp made it. */
  public static synchronized FirebaseApp getInstanceOrNull() {
    return defaultApp;
  }

  public Context getApplicationContext() {
    return context;
  }
}
