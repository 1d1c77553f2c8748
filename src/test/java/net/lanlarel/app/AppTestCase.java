package net.lanlarel.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the app as Android would under Robolectric: MainActivity starts its bridge, and the web page
 * is played by calling the bridge's "androidBridge" interface and reading what it evaluates back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestCase.WebViewHost.class, AppTestCase.RecordingMediaSession.class})
public abstract class AppTestCase {
  private final List<HttpServer> servers = new ArrayList<>();
  private int nextCallbackId;

  @Before
  public void fillInWebViewHost() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  @After
  public void stopServers() {
    for (HttpServer server : servers) server.stop(0);
  }

  static ActivityController<MainActivity> launch(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /** Calls a plugin method as the web page does and returns the answer the page gets. */
  JSONObject call(MainActivity activity, String pluginId, String method, String options) throws Exception {
    String callbackId = send(activity, pluginId, method, options);
    await(() -> callbackId.equals(lastAnswer(activity).optString("callbackId")));
    return lastAnswer(activity);
  }

  /** Posts a plugin call as the web page does and returns its callback id. */
  String send(MainActivity activity, String pluginId, String method, String options) throws Exception {
    String callbackId = "cb" + nextCallbackId++;
    JSONObject message = new JSONObject()
      .put("type", "message").put("callbackId", callbackId).put("pluginId", pluginId)
      .put("methodName", method).put("options", new JSONObject(options));
    WebView webView = activity.getBridge().getWebView();
    Object bridgeInterface = shadowOf(webView).getJavascriptInterface("androidBridge");
    bridgeInterface.getClass().getMethod("postMessage", String.class).invoke(bridgeInterface, message.toString());
    return callbackId;
  }

  /** The last answer or event that the bridge sent to the page. */
  static JSONObject lastAnswer(MainActivity activity) {
    String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    String prefix = "window.Capacitor.fromNative(";
    if (script == null || !script.startsWith(prefix)) return new JSONObject();
    try {
      return new JSONObject(script.substring(prefix.length(), script.length() - 1));
    } catch (Exception notAnswer) {
      return new JSONObject();
    }
  }

  /** Runs the main and background loopers until the condition holds, for at most 30 seconds. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 30_000;
    while (true) {
      for (Looper looper : ShadowLooper.getAllLoopers()) {
        if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
      }
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /** Serves a PNG of the given width at path on 127.0.0.1 once release is counted down. */
  String servePicture(String path, int width, CountDownLatch release) throws IOException {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext(path, exchange -> {
      try {
        release.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      exchange.sendResponseHeaders(200, png.size());
      exchange.getResponseBody().write(png.toByteArray());
      exchange.close();
    });
    server.start();
    servers.add(server);
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** Bridge.loadWebView asks for the System WebView's ServiceWorkerController, missing here. */
  @Implements(ServiceWorkerController.class)
  public static class WebViewHost {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
      };
    }
  }

  /** Records what the app sets on its media session, which no controller reads here. */
  @Implements(MediaSession.class)
  public static class RecordingMediaSession extends ShadowMediaSession {
    /** The session whose callback was set last: the plugin sets it once, in load. */
    static RecordingMediaSession latest;
    final List<MediaMetadata> metadata = new ArrayList<>();
    PlaybackState state;
    boolean active;
    MediaSession.Callback callback;

    @Implementation
    protected void setMetadata(MediaMetadata value) { metadata.add(value); }

    @Implementation
    protected void setPlaybackState(PlaybackState value) { state = value; }

    @Implementation
    protected void setActive(boolean value) { active = value; }

    @Implementation
    protected boolean isActive() { return active; }

    @Implementation
    protected void setCallback(MediaSession.Callback value, Handler handler) {
      callback = value;
      latest = this;
    }

    MediaMetadata lastMetadata() { return metadata.get(metadata.size() - 1); }
  }
}
