/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: a message made from the Bundle in which
 * FCM hands it over, its string entries as the data and google.message_id as its id.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
  private static final String MESSAGE_ID_KEY = "google.message_id";

  private final Bundle bundle;

  public RemoteMessage(Bundle bundle) {
    this.bundle = bundle;
  }

  public Map<String, String> getData() {
    Map<String, String> data = new HashMap<>();
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      if (value instanceof String && !key.equals(MESSAGE_ID_KEY)) data.put(key, (String) value);
    }
    return data;
  }

  public String getMessageId() {
    return bundle.getString(MESSAGE_ID_KEY);
  }
}
