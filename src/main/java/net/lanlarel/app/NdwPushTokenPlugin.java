/*
 * Capacitor plugin "NdwPushToken" that gives the web layer push-token registration and opt-in
 * state. It delegates to NdwPushRegistration and reads the same "CapacitorStorage" keys directly.
 * Below Android 13 there is no runtime notification permission, so permission counts as granted
 * there.
 */
package net.lanlarel.app;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NdwPushToken")
public class NdwPushTokenPlugin extends Plugin {
    private static final String PREFERENCES_GROUP = "CapacitorStorage";

    /**
     * registerToken and getToken both run a fresh registration and resolve with the new token.
     */
    @PluginMethod
    public void registerToken(PluginCall call) {
        completeRegistration(call);
    }

    @PluginMethod
    public void getToken(PluginCall call) {
        completeRegistration(call);
    }

    @PluginMethod
    public void getState(PluginCall call) {
        Context context = getContext();
        boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        // The first granted check records acceptance; later checks leave the user's choice alone.
        if (granted) NdwPushRegistration.reconcileGrantedPermission(context);
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_GROUP, Context.MODE_PRIVATE);
        String token = preferences.getString("ndw:push-token", "");
        boolean explicitlyDisabled = "1".equals(preferences.getString("ndw:push-disabled", "0"));
        // For example, permission granted and the disabled flag "0" gives true, and the enabled
        // flag is brought into line if it was not "1".
        boolean optedIn = granted && !explicitlyDisabled;
        if (optedIn && !"1".equals(preferences.getString("ndw:push-enabled", "0"))) {
            preferences.edit().putString("ndw:push-enabled", "1").commit();
        }

        JSObject result = new JSObject();
        result.put("permission", granted ? "granted" : "prompt");
        result.put("optedIn", optedIn);
        result.put("token", token != null ? token : "");
        result.put("saved", "1".equals(preferences.getString("ndw:push-registered", "0")));
        call.resolve(result);
    }

    @PluginMethod
    public void setEnabled(PluginCall call) {
        // A missing "enabled" argument means disable.
        boolean enabled = call.getBoolean("enabled", false);
        Context context = getContext();
        boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        // Enabling without permission is rejected before any state is written.
        if (enabled && !granted) {
            call.reject("Notification permission has not been granted");
            return;
        }
        NdwPushRegistration.persistEnabledState(context, enabled);
        if (enabled) {
            // Registration runs in the background; the call resolves at once without waiting for
            // it.
            NdwPushRegistration.register(context, (token, saved, error) -> {});
        }
        JSObject result = new JSObject();
        result.put("enabled", enabled);
        result.put("permission", granted ? "granted" : "prompt");
        call.resolve(result);
    }

    /**
     * The callback can come from the main thread or from the registration thread, so it is moved
     * to the UI thread. A null token rejects; a token with an error still resolves, with saved
     * false.
     */
    private void completeRegistration(PluginCall call) {
        NdwPushRegistration.register(getContext(), (token, saved, error) ->
                getActivity().runOnUiThread(() -> {
                    if (token == null) {
                        call.reject(error != null ? error : "Firebase token unavailable");
                        return;
                    }
                    JSObject result = new JSObject();
                    result.put("token", token);
                    result.put("saved", saved);
                    if (error != null) result.put("error", error);
                    call.resolve(result);
                }));
    }
}
