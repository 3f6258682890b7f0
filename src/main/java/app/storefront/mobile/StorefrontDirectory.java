/*
 * Keeps the storefront's list of homes and the last one shown in the private "directory"
 * preferences. The list and the preferred home are stored as URI strings. The list is the stored
 * text split on newlines, or, before anything is stored, a list fetched through StorefrontGateway
 * from the directory setting. refresh fetches the list from the current home and stores it.
 * useVerifiedHome takes homes from a StorefrontHomes in order and returns the first that the
 * verifier accepts.
 */
package app.storefront.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** The stored homes of the storefront and the one last shown, seeded from the directory setting. */
final class StorefrontDirectory {

    interface Verifier { void verify(URI home) throws Exception; }

    private final Context context;
    private final SharedPreferences store;

    StorefrontDirectory(Context context) {
        this.context = context;
        store = context.getSharedPreferences("directory", Context.MODE_PRIVATE);
    }

    String preferred() { return store.getString("preferred", null); }

    void remember(URI home) { store.edit().putString("preferred", home.toString()).apply(); }

    void clear() { store.edit().clear().apply(); }

    List<URI> candidates() throws Exception {
        String stored = store.getString("homes", null);
        // The list fetched from the directory setting is returned but not stored; only refresh
        // writes "homes".
        if (stored == null) return new StorefrontGateway().homes(URI.create(context.getString(R.string.directory)));
        List<URI> homes = new ArrayList<>();
        // Empty pieces are skipped, so a stored empty string gives an empty list rather than a bad
        // URI.
        for (String home : stored.split("\n")) if (!home.isEmpty()) homes.add(URI.create(home));
        return homes;
    }

    URI useVerifiedHome(StorefrontHomes homes, Verifier verify) throws Exception {
        while (true) {
            URI home = homes.next();
            try {
                verify.verify(home);
                return home;
            } catch (Exception e) {
                StorefrontRecovery reason = StorefrontRecovery.nativeFailure(e);
                // Only an unreachable or withdrawn home is passed over for the next one.
                boolean passable = reason == StorefrontRecovery.DNS || reason == StorefrontRecovery.CONNECTION
                        || e instanceof StorefrontApi.Failure && ((StorefrontApi.Failure) e).authenticated
                        && ((StorefrontApi.Failure) e).status == HttpURLConnection.HTTP_GONE;
                // canAdvanceAutomatically is only reached once a failure is passable and another
                // home is left, so the attempt's single automatic move is spent only then.
                // Example: the first home is unreachable and a second exists, so the loop moves
                // on. If the second is also unreachable, the flag is spent and that failure is
                // thrown.
                if (!passable || !homes.hasNext() || !homes.canAdvanceAutomatically()) throw e;
            }
        }
    }

    List<URI> refresh(URI current, StorefrontGateway gateway) throws Exception {
        List<URI> homes = gateway.homes(current);
        store.edit().putString("homes", TextUtils.join("\n", homes)).apply();
        return homes;
    }
}
