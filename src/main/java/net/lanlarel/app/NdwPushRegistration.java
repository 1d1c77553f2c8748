/*
 * Gets a Firebase Cloud Messaging token, stores it with the user's notification opt-in flags in
 * the "CapacitorStorage" shared preferences, and posts it to a registration endpoint. register
 * starts Firebase if needed, waits for the token, stores it, then hands it to save on a new
 * thread. save reports the outcome through Callback. Opt-in and opt-out are kept as paired "1"/"0"
 * strings, and every preference write uses commit, so it finishes before the method returns.
 * registerRefreshedToken sends a new token again unless the user has opted out.
 */
package net.lanlarel.app;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class NdwPushRegistration {
    private static final String TAG = "NdwPush";
    private static final String PREFERENCES_GROUP = "CapacitorStorage";
    private static final String TOKEN_KEY = "ndw:push-token";
    private static final String REGISTERED_KEY = "ndw:push-registered";
    private static final String PERMISSION_SEEN_KEY = "ndw:push-permission-seen";
    private static final String OPT_IN_KEY = "ndw:push-enabled";
    private static final String OPT_OUT_KEY = "ndw:push-disabled";
    private static final String REGISTER_URL_KEY = "ndw:push-register-url";
    private static final String PUSH_REGISTER_URL =
            "https://app-backend.example/api/public/hooks/push-register";

    /**
     * Receives a null token when none could be obtained; saved is true only after a 2xx reply, and
     * error is null on success.
     */
    interface Callback {
        void complete(@Nullable String token, boolean saved, @Nullable String error);
    }

    private NdwPushRegistration() {
    }

    static void register(Context context, Callback callback) {
        // Fails only when initialization gives no app and no app is already registered, so a
        // second call after a successful start still goes on.
        if (FirebaseApp.initializeApp(context) == null && FirebaseApp.getApps(context).isEmpty()) {
            callback.complete(null, false, "Firebase could not start");
            return;
        }

        // Lets Firebase generate and refresh the token on its own, which is how refreshed tokens
        // reach registerRefreshedToken.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        // Task listeners run on the main thread by default, so the network work below is moved to
        // a thread of its own.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Exception failure = task.getException();
                String message = failure != null ? failure.getLocalizedMessage() : "Firebase token unavailable";
                Log.e(TAG, "Could not obtain Firebase token", failure);
                callback.complete(null, false, message);
                return;
            }

            String token = task.getResult();
            if (token == null || token.isEmpty()) {
                callback.complete(null, false, "Firebase returned an empty token");
                return;
            }

            // Stored before the network call, so getState can report the token even if the POST
            // then fails.
            persistToken(context, token);
            new Thread(() -> save(context, token, callback), "ndw-push-register").start();
        });
    }

    static void persistAcceptedState(Context context) {
        context.getSharedPreferences(PREFERENCES_GROUP, Context.MODE_PRIVATE)
                .edit()
                .putString(OPT_IN_KEY, "1")
                .putString(OPT_OUT_KEY, "0")
                .putString(PERMISSION_SEEN_KEY, "1")
                .commit();
    }

    /**
     * The two keys are always written as opposites, so they never both read "1"; either choice
     * also marks the permission prompt as seen.
     */
    static void persistEnabledState(Context context, boolean enabled) {
        context.getSharedPreferences(PREFERENCES_GROUP, Context.MODE_PRIVATE)
                .edit()
                .putString(OPT_IN_KEY, enabled ? "1" : "0")
                .putString(OPT_OUT_KEY, enabled ? "0" : "1")
                .putString(PERMISSION_SEEN_KEY, "1")
                .commit();
    }

    /**
     * Applies accepted state only until the seen flag is "1". Any persist call sets that flag, so
     * a later opt-out is not overwritten here.
     */
    static void reconcileGrantedPermission(Context context) {
        boolean alreadySeen = "1".equals(context.getSharedPreferences(PREFERENCES_GROUP, Context.MODE_PRIVATE)
                .getString(PERMISSION_SEEN_KEY, "0"));

        if (!alreadySeen) {
            persistAcceptedState(context);
        }
    }

    /**
     * A missing key reads as "0", so a user who never chose is not treated as opted out.
     */
    static boolean isExplicitlyDisabled(Context context) {
        return "1".equals(context.getSharedPreferences(PREFERENCES_GROUP, Context.MODE_PRIVATE)
                .getString(OPT_OUT_KEY, "0"));
    }

    static void persistToken(Context context, String token) {
        context.getSharedPreferences(PREFERENCES_GROUP, Context.MODE_PRIVATE)
                .edit()
                .putString(TOKEN_KEY, token)
                .commit();
    }

    /**
     * The token is stored even for opted-out users, so the saved copy stays current. It is sent to
     * the server only when the user has not opted out, and the result is ignored.
     */
    static void registerRefreshedToken(Context context, @Nullable String token) {
        if (token == null || token.isEmpty()) return;
        persistToken(context, token);
        if (isExplicitlyDisabled(context)) return;
        persistAcceptedState(context);
        new Thread(() -> save(context, token, (savedToken, saved, error) -> {}), "ndw-push-refresh").start();
    }

    /**
     * Posts {"action":"register","token":…,"platform":"android"} and sets the registered flag only
     * on a 2xx status.
     */
    private static void save(Context context, String token, Callback callback) {
        HttpURLConnection connection = null;
        try {
            // A stored URL points the app at another server, such as a local stand-in.
            String registerUrl = context.getSharedPreferences(PREFERENCES_GROUP, Context.MODE_PRIVATE)
                    .getString(REGISTER_URL_KEY, PUSH_REGISTER_URL);
            connection = (HttpURLConnection) new URL(registerUrl).openConnection();
            connection.setRequestMethod("POST");
            // Fifteen-second limits bound how long the background thread can hang on connect or
            // read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");

            JSONObject body = new JSONObject();
            body.put("action", "register");
            body.put("token", token);
            body.put("platform", "android");

            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // A fixed length must match the exact byte count, which is why the UTF-8 bytes are
            // measured and not the string's characters.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }

            // Sends the request and blocks until the status line arrives.
            int status = connection.getResponseCode();
            // The body is never read; the stream is only closed to release it, and getErrorStream
            // may return null.
            InputStream response = status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            if (response != null) response.close();

            if (status >= 200 && status < 300) {
                context.getSharedPreferences(PREFERENCES_GROUP, Context.MODE_PRIVATE)
                        .edit()
                        .putString(REGISTERED_KEY, "1")
                        .commit();
                Log.i(TAG, "Firebase token registered with Lanlarel");
                callback.complete(token, true, null);
            } else {
                // For example, a 404 gives "Phone registration failed (404)" with the token still
                // passed back.
                String message = "Phone registration failed (" + status + ")";
                Log.e(TAG, message);
                callback.complete(token, false, message);
            }
        } catch (Exception error) {
            Log.e(TAG, "Could not register Firebase token", error);
            callback.complete(token, false, error.getLocalizedMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
