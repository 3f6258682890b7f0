package app.storefront.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;
import java.util.UUID;

import org.json.JSONObject;

/** Answers the page's requests for this install, and keeps its device and notification choice. */
final class StorefrontSession {

    private final SharedPreferences store;

    StorefrontSession(Context context) { store = context.getSharedPreferences("session", Context.MODE_PRIVATE); }

    private String device() {
        String device = store.getString("device", null);
        if (device == null) {
            device = UUID.randomUUID().toString();
            store.edit().putString("device", device).apply();
        }
        return device;
    }

    JSONObject handle(URI home, JSONObject request) throws Exception {
        JSONObject answer = StorefrontApi.open(home, new JSONObject(request.toString()).put("device", device()));
        String action = answer.optString("action");
        // The device the storefront holds enrolled in this session, if any.
        if ("enrolled".equals(action) || "session".equals(action)) {
            store.edit().putString("verified", answer.optString("device", null)).apply();
        }
        if ("push".equals(action)) store.edit().putBoolean("notifications", true).apply();
        return answer;
    }

    /** The device to offer notifications for, until the user has chosen either way. */
    String defaultNotificationDevice() {
        return store.getBoolean("notifications", false) ? null : store.getString("verified", null);
    }

    void enableDefaultNotifications(URI home, String device) {
        try {
            StorefrontApi.open(home, new JSONObject().put("action", "push").put("enabled", true).put("device", device));
            store.edit().putBoolean("notifications", true).apply();
        } catch (Exception failed) {
            // Left unchosen, so it is offered again.
        }
    }
}
