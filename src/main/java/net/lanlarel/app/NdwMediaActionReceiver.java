/*
 * Turns a media notification button broadcast into an activity launch: only intents carrying the
 * plugin's media action and a non-null action extra pass, and that extra is forwarded to
 * MainActivity.
 */
package net.lanlarel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class NdwMediaActionReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null || !NdwMediaSessionPlugin.ACTION_MEDIA.equals(intent.getAction())) return;
    String action = intent.getStringExtra(NdwMediaSessionPlugin.EXTRA_ACTION);
    if (action == null) return;

    Intent launch = new Intent(context, MainActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra(NdwMediaSessionPlugin.EXTRA_ACTION, action);
    context.startActivity(launch);
  }
}
