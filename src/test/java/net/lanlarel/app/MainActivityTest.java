/*
 * Launches MainActivity from a plain intent and checks that the bridge came up on the app URL with
 * both plugins registered under their ids.
 */
package net.lanlarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.getcapacitor.Bridge;

import org.junit.Test;

public class MainActivityTest extends AppTestCase {
  @Test
  public void startsBridgeOnAppUrlWithBothPlugins() throws Exception {
    MainActivity activity = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).get();
    Bridge bridge = activity.getBridge();
    assertEquals("https://music-app.example", bridge.getAppUrl());
    assertTrue(bridge.getPlugin("NdwMediaSession").getInstance() instanceof NdwMediaSessionPlugin);
    assertTrue(bridge.getPlugin("NdwPushToken").getInstance() instanceof NdwPushTokenPlugin);
    // A getState round trip proves that a page call reaches a plugin and that its answer comes
    // back.
    assertTrue(call(activity, "NdwPushToken", "getState", "{}").getBoolean("success"));
  }
}
