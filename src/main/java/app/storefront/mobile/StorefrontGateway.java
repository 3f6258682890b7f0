/*
 * Asks a home for its directory with a "directory" action and turns the answer's "homes" strings
 * into URIs in listed order.
 */
package app.storefront.mobile;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads the storefront's directory of homes. */
final class StorefrontGateway {

    List<URI> homes(URI home) throws Exception {
        JSONArray listed = StorefrontApi.open(home, new JSONObject().put("action", "directory")).getJSONArray("homes");
        List<URI> homes = new ArrayList<>();
        for (int i = 0; i < listed.length(); i++) homes.add(URI.create(listed.getString(i)));
        return homes;
    }
}
