package net.lanlarel.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;

/**
 * The Capacitor host: registers the app's two plugins before the bridge starts, and hands each
 * intent (the first one too, which BridgeActivity routes here as well) its notification button
 * action or alert path.
 */
public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(NdwMediaSessionPlugin.class);
    registerPlugin(NdwPushTokenPlugin.class);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (bridge == null || intent == null) return;
    String action = intent.getStringExtra(NdwMediaSessionPlugin.EXTRA_ACTION);
    PluginHandle mediaSession = bridge.getPlugin("NdwMediaSession");
    if (action != null && mediaSession != null) {
      ((NdwMediaSessionPlugin) mediaSession.getInstance()).dispatchNotificationAction(action);
    }
    String path = intent.getStringExtra("ndw_path");
    if (path != null) bridge.getWebView().loadUrl(bridge.getLocalUrl() + path);
  }
}
