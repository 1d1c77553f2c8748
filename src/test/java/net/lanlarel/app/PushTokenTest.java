/*
 * Tests the NdwPushToken plugin against a PushRegisterServer on 127.0.0.1. start points the
 * ndw:push-register-url preference at that server before launching. The tests then read the
 * CapacitorStorage preferences and the server's list of registrations. push goes through
 * AppTestCase.call, so each check sees the answer the page would get.
 */
package net.lanlarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import backend.PushRegisterServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTokenTest extends AppTestCase {
  private PushRegisterServer backend;
  private SharedPreferences storage;
  private MainActivity activity;

  @Before
  public void start() throws Exception {
    // Port 0 takes a free port, which pointAt reads back through port().
    backend = PushRegisterServer.start(0);
    Application app = RuntimeEnvironment.getApplication();
    storage = app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    // pointAt writes with commit, so the address is stored before launch;
    // failedSaveResolvesUnsavedWithError repoints it after launch.
    pointAt(PushRegisterServer.PATH);
    activity = launch(new Intent(app, MainActivity.class)).get();
  }

  @After
  public void stopBackend() {
    backend.stop();
  }

  private void pointAt(String path) {
    storage.edit().putString("ndw:push-register-url", "http://127.0.0.1:" + backend.port() + path).commit();
  }

  private JSONObject push(String method, String options) throws Exception {
    return call(activity, "NdwPushToken", method, options);
  }

  private static void grantNotifications() {
    // Until this runs the permission is not granted, and getState is expected to report prompt.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  @Test
  public void registerTokenStoresAndSavesToken() throws Exception {
    // registerToken resolves with the token and whether the backend saved it; the server keeps
    // each registration as {token, platform}.
    JSONObject answer = push("registerToken", "{}").getJSONObject("data");
    String token = answer.getString("token");
    assertTrue(answer.getBoolean("saved"));
    assertEquals(token, storage.getString("ndw:push-token", null));
    assertEquals("1", storage.getString("ndw:push-registered", null));
    assertEquals(token, backend.registrations().get(0)[0]);
    assertEquals("android", backend.registrations().get(0)[1]);
    // getToken is expected to hand back the same token that was stored.
    assertEquals(token, push("getToken", "{}").getJSONObject("data").getString("token"));
  }

  @Test
  public void failedSaveResolvesUnsavedWithError() throws Exception {
    // The server answers 404 for any path but its own, so saving fails and that status is expected
    // in the error text.
    pointAt("/missing");
    JSONObject answer = push("registerToken", "{}").getJSONObject("data");
    assertFalse(answer.getString("token").isEmpty());
    assertFalse(answer.getBoolean("saved"));
    assertEquals("Phone registration failed (404)", answer.getString("error"));
    // A failed save must leave no registered flag behind.
    assertNull(storage.getString("ndw:push-registered", null));
  }

  @Test
  public void getStateReportsPermissionOptInAndStoredToken() throws Exception {
    JSONObject state = push("getState", "{}").getJSONObject("data");
    assertEquals("prompt", state.getString("permission"));
    assertFalse(state.getBoolean("optedIn"));

    // With a stored token, the registered flag and the granted permission, getState is expected to
    // report granted, opted in, the token and saved.
    storage.edit().putString("ndw:push-token", "stored").putString("ndw:push-registered", "1").commit();
    grantNotifications();
    state = push("getState", "{}").getJSONObject("data");
    assertEquals("granted", state.getString("permission"));
    assertTrue(state.getBoolean("optedIn"));
    assertEquals("stored", state.getString("token"));
    assertTrue(state.getBoolean("saved"));
  }

  @Test
  public void setEnabledNeedsPermissionAndStoresChoice() throws Exception {
    // Enabling without the permission is rejected and stores nothing. Disabling needs no
    // permission and stores the opt-out as 1.
    JSONObject refused = push("setEnabled", "{\"enabled\":true}");
    assertFalse(refused.getBoolean("success"));
    assertNull(storage.getString("ndw:push-enabled", null));

    assertTrue(push("setEnabled", "{\"enabled\":false}").getBoolean("success"));
    assertEquals("1", storage.getString("ndw:push-disabled", null));

    grantNotifications();
    assertTrue(push("setEnabled", "{\"enabled\":true}").getBoolean("success"));
    assertEquals("1", storage.getString("ndw:push-enabled", null));
    assertEquals("0", storage.getString("ndw:push-disabled", null));
    // Enabling is also expected to register in the background, so the test waits for the server to
    // see a request.
    await(() -> !backend.registrations().isEmpty());
  }

  @Test
  public void refreshedTokenIsStoredAndSentUnlessOptedOut() throws Exception {
    NdwPushMessagingService service = Robolectric.setupService(NdwPushMessagingService.class);
    // The token is stored at once, before the send to the server that await waits for.
    service.onNewToken("fresh");
    assertEquals("fresh", storage.getString("ndw:push-token", null));
    await(() -> !backend.registrations().isEmpty());
    assertEquals("fresh", backend.registrations().get(0)[0]);

    // Once opted out, a new token is still stored but must not be sent.
    storage.edit().putString("ndw:push-disabled", "1").commit();
    service.onNewToken("quiet");
    assertEquals("quiet", storage.getString("ndw:push-token", null));
    // Nothing should arrive, so there is no condition to await. A fixed sleep gives a stray
    // request time to land before the count is checked.
    Thread.sleep(300);
    assertEquals(1, backend.registrations().size());
  }
}
